/*
 * Forwards activity lifecycle, events and purchases to the Tune SDK, and feeds deferred deep-link
 * parameters back as user attributes. initialize only reads credentials and the attribute pattern;
 * Tune itself is initialized in onActivityCreated, and each lifecycle callback returns early until
 * then via isInitialized. Events and purchases also wait for setPlatformUser. A user set before
 * Tune is initialized is held in pendingPlatformUserId and replayed. A resume seen before any user
 * defers measureSession through trackAppLaunchPending until the user arrives. Deep links are
 * matched against userAttributesPattern and the resulting map goes to the registered provider.
 */
package com.qualetra.sdk.tuneplugin;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPurchasePlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.tune.Tune;
import com.tune.TuneDeeplinkListener;
import com.tune.TuneEvent;
import com.tune.TuneEventItem;
import com.tune.ma.application.TuneActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TunePlugin extends FlareSDKPlugin implements IFlareSDKEventPlugin, IFlareSDKPurchasePlugin {

	private static final String LOG_TAG = "TunePlugin";
	/**
	 * Parses values of the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z', used for date1, date2 and date-typed
	 * tags in trackEvent.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	static {
		// the trailing Z means UTC, whatever the device's time zone
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private static final String userAttributesPatternKey = "userAttributesPattern";

	/**
	 * May be null, in which case attributes extracted from deep links are discarded.
	 */
	private IFlareSDKUserAttributesProvider userAttributesProvider;
	private boolean debugLoggingEnabled;
	private boolean isInitialized;
	/**
	 * Set by onActivityResumed when no user exists yet, and cleared by setPlatformUser once it has
	 * measured the deferred session.
	 */
	private boolean trackAppLaunchPending;
	private boolean userInitialized;
	private String advertiserId;
	private String conversionKey;
	private String packageName;
	private String userAttributesPattern;
	/**
	 * Holds a user id received before Tune.init, until onActivityCreated replays it.
	 */
	private String pendingPlatformUserId;
	
	public TunePlugin(Application application) {
		super(application);
	}
	
	@Override
	public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
		// Only logs if setDebugLogging was called before initialize.
		if (debugLoggingEnabled) {
			Log.d(LOG_TAG, "initialize");
		}
		
		// Each value is cast; a non-String value throws ClassCastException.
		advertiserId = (String) config.get("advertiserId");
		conversionKey = (String) config.get("conversionKey");
		packageName = (String) config.get("packageName");
		
		userAttributesPattern = (String) config.get(userAttributesPatternKey);
		
		if (userAttributesPattern == null || userAttributesPattern.isEmpty()) {
			// The default matches text such as userattr[level]=5, capturing level and 5 as its two
			// groups; only letters, digits, underscore, dot and hyphen are allowed in each.
			userAttributesPattern = "userattr\\[([a-zA-Z0-9_.-]*)\\]=([a-zA-Z0-9_.-]*)";
		}
		
		boolean success = true;
		
		// Empty strings count as missing, the same as null.
		if (advertiserId == null || "".equals(advertiserId) || conversionKey == null || "".equals(conversionKey)) {
			Log.w(LOG_TAG, "advertiserId or conversionKey missing, aborting.");
			success = false;
		}
		
		return success;
	}

	@Override
	public void setDebugLogging(boolean enabled) {
		this.debugLoggingEnabled = enabled;
	}

	@Override
	public void setPlatformUser(String platformUserId, String password) {
		// A user set before onActivityCreated is kept and set there, once Tune is initialized.
		// Until then userInitialized stays false, so events and purchases are ignored.
		if (!isInitialized) {
			pendingPlatformUserId = platformUserId;
			return;
		}
		
		Tune.getInstance().setUserId(platformUserId);
		
		userInitialized = true;
		
		if (trackAppLaunchPending) {
			trackAppLaunchPending = false;
			Tune.getInstance().measureSession();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		// Runs for every created activity, so Tune.init is called again each time; the package
		// name is only overridden when non-empty.
		Tune.init(application, advertiserId, conversionKey, true);
		
		if (packageName != null && !"".equals(packageName)) {
			Tune.getInstance().setPackageName(packageName);
		}
		
		isInitialized = true;
		
		if (pendingPlatformUserId != null) {
			// Called after isInitialized is set so the call takes the full path; the password is
			// not used, and clearing afterwards makes the replay happen once.
			setPlatformUser(pendingPlatformUserId, null);
			pendingPlatformUserId = null;
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (!isInitialized) {
			return;
		}
		
		TuneActivity.onStart(activity);
		
		// Checked on every activity start; the listener may run later, after this method returns.
		Tune.getInstance().checkForDeferredDeeplink(new TuneDeeplinkListener() {
			@Override
			public void didReceiveDeeplink(String deeplink) {
				if (debugLoggingEnabled) {
					Log.d(LOG_TAG, "didReceiveDeeplink: " + deeplink);
				}
				
				if (deeplink == null || deeplink.isEmpty()) {
					return;
				}

				Map<String, Object> userAttributes = new HashMap<>();
				
				// The raw link is matched first and then its processed form, so parameters from
				// both forms can contribute to the map.
				FlareSDKUtil.addToMap(userAttributes, deeplink, userAttributesPattern, debugLoggingEnabled);
				
				Uri parsedDeeplink = Uri.parse(deeplink);

				if (parsedDeeplink != null) {
					
					String processedDeeplink = FlareSDKUtil.processUrl(parsedDeeplink);

					if (processedDeeplink != null) {
						FlareSDKUtil.addToMap(userAttributes, processedDeeplink, userAttributesPattern, debugLoggingEnabled);
					}
					
					// The map is passed on even when no attribute matched, to the provider when
					// there is one.
					if (userAttributesProvider != null) {
						userAttributesProvider.updateUserAttributes(userAttributes);
					}

				}
			}
			
			@Override
			public void didFailDeeplink(String error) {
				Log.w(LOG_TAG, error);
			}
		});
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (!isInitialized) {
			return;
		}
		
		TuneActivity.onResume(activity);
		
		// Referral sources are set from the activity before any session is measured.
		Tune.getInstance().setReferralSources(activity);

		if (!userInitialized) {
			// measureSession is deferred until the platform user has been set
			trackAppLaunchPending = true;
			return;
		}
			
		Tune.getInstance().measureSession();
	}

	@Override
	public void onActivityStopped(Activity activity) {
		if (!isInitialized) {
			return;
		}
		
		TuneActivity.onStop(activity);
	}

	@Override
	public void trackEvent(String name, Map<String, Object> payload) {
		// Events arriving before Tune is initialized or before a user is set are dropped, not
		// queued.
		if (!isInitialized || !userInitialized) {
			return;
		}
		
		TuneEvent tuneEvent = new TuneEvent(name);
		
		if (payload != null) {
			for (Map.Entry<String, Object> entry : payload.entrySet()) {
				// Numeric keys go through String.valueOf, so "4.99" and 4.99 both give 4.99. An
				// unparsable value throws NumberFormatException out of trackEvent.
				if ("revenue".equals(entry.getKey())) {
					tuneEvent.withRevenue(Double.parseDouble(String.valueOf(entry.getValue())));
					continue;
				} else if ("currencyCode".equals(entry.getKey())) {
					tuneEvent.withCurrencyCode(String.valueOf(entry.getValue()));
					continue;
				} else if ("refId".equals(entry.getKey())) {
					tuneEvent.withAdvertiserRefId(String.valueOf(entry.getValue()));
					continue;
				} else if (("receiptData".equals(entry.getKey()) && payload.containsKey("receiptSignature")) ||
					("receiptSignature".equals(entry.getKey()) && payload.containsKey("receiptData"))) {
					tuneEvent.withReceipt(String.valueOf(payload.get("receiptData")), String.valueOf(payload.get("receiptSignature")));
					continue;
				} else if ("contentType".equals(entry.getKey())) {
					tuneEvent.withContentType(String.valueOf(entry.getValue()));
					continue;
				} else if ("contentId".equals(entry.getKey())) {
					tuneEvent.withContentId(String.valueOf(entry.getValue()));
					continue;
				} else if ("searchString".equals(entry.getKey())) {
					tuneEvent.withSearchString(String.valueOf(entry.getValue()));
					continue;
				} else if ("rating".equals(entry.getKey())) {
					tuneEvent.withRating(Double.parseDouble(String.valueOf(entry.getValue())));
					continue;
				} else if ("level".equals(entry.getKey())) {
					// Integer.parseInt rejects decimals: a Double 3.0 becomes "3.0" and throws
					// NumberFormatException.
					tuneEvent.withLevel(Integer.parseInt(String.valueOf(entry.getValue())));
					continue;
				} else if ("quantity".equals(entry.getKey())) {
					tuneEvent.withQuantity(Integer.parseInt(String.valueOf(entry.getValue())));
					continue;
				} else if ("date1".equals(entry.getKey())) {
					try {
						// An unparsable date is logged and skipped, and the event is still
						// measured.
						tuneEvent.withDate1(DATE_FORMAT.parse(String.valueOf(entry.getValue())));
					} catch (ParseException e) {
						Log.w(LOG_TAG, e);
					}
					continue;
				} else if ("date2".equals(entry.getKey())) {
					try {
						tuneEvent.withDate2(DATE_FORMAT.parse(String.valueOf(entry.getValue())));
					} catch (ParseException e) {
						Log.w(LOG_TAG, e);
					}
					continue;
				} else if ("attribute1".equals(entry.getKey())) {
					tuneEvent.withAttribute1(String.valueOf(entry.getValue()));
					continue;
				} else if ("attribute2".equals(entry.getKey())) {
					tuneEvent.withAttribute2(String.valueOf(entry.getValue()));
					continue;
				} else if ("attribute3".equals(entry.getKey())) {
					tuneEvent.withAttribute3(String.valueOf(entry.getValue()));
					continue;
				} else if ("attribute4".equals(entry.getKey())) {
					tuneEvent.withAttribute4(String.valueOf(entry.getValue()));
					continue;
				} else if ("attribute5".equals(entry.getKey())) {
					tuneEvent.withAttribute5(String.valueOf(entry.getValue()));
					continue;
				}

				// any other key becomes a tag, as a date if it parses as one
				try {
					// A null value becomes the string "null", fails to parse as a date, and is
					// sent as a string tag.
					tuneEvent.withTagAsDate(entry.getKey(), DATE_FORMAT.parse(String.valueOf(entry.getValue())));
				} catch (ParseException e) {
					tuneEvent.withTagAsString(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		
		Tune.getInstance().measureEvent(tuneEvent);
	}

	@Override
	public void trackPurchase(double price, String currency, String itemId, int quantity) {
		if (!isInitialized || !userInitialized) {
			return;
		}
		
		// A single item carrying only the id; price and quantity go on the event, not on the item.
		List<TuneEventItem> eventItemList = new ArrayList<TuneEventItem>();
		eventItemList.add(new TuneEventItem(itemId));
		
		TuneEvent tuneEvent = new TuneEvent("purchase")
			.withRevenue(price)
			.withCurrencyCode(currency)
			.withEventItems(eventItemList)
			.withQuantity(quantity);
		
		Tune.getInstance().measureEvent(tuneEvent);
	}
	
	@Override
	public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
		// Passing null stops deep-link attributes from being delivered.
		this.userAttributesProvider = userAttributesProvider;
	}
}
