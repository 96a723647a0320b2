/*
 * Collects user attributes for the SDK and hands them out as JSON. initialize reads the app's
 * version name and reports success only when it is non-empty; postInitialization then merges a set
 * of device and install defaults. Every update is merged into one shared map and also passed to
 * the listener, if one is set. A hash of the map is stored each time it is serialized, which lets
 * callers ask whether anything changed since then.
 */
package com.qualetra.sdk.userattributesplugin;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.FlareSDKUtil;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UserAttributesPlugin extends FlareSDKPlugin implements IFlareSDKUserAttributesProvider
{
	private static final String LOG_TAG = "UserAttributesPlugin";

	private Map<String, Object> config;
	private boolean stagingEnvironment;

	private String appVersion;

	/**
	 * Hash of userAttributes taken at the last serialization; hasNewTrackingUserAttributes
	 * compares the current hash against it.
	 */
	private int userAttributesHash;
	private Gson gson;
	private Type stringToObjectMapType;
	private Map <String,Object> userAttributes;

	private IFlareSDKUserAttributesProvider.UserAttributesListener listener;

	public UserAttributesPlugin(Application application)
	{
		super(application);

		gson = new GsonBuilder().create();
		// Captures the generic map type so Gson serializes the values as a string-to-object map.
		stringToObjectMapType = new TypeToken<Map<String,Object>>(){}.getType();

		userAttributes = new HashMap <String,Object>();
	}

	@Override
	public boolean initialize(Map<String, Object> config, boolean stagingEnvironment)
	{
		boolean ret = false;

		this.config = config;
		this.stagingEnvironment = stagingEnvironment;

		try
		{
			// If the lookup throws, appVersion keeps its earlier value, which is null on first
			// use, so the check below returns false.
			appVersion = getApplication().getPackageManager().getPackageInfo(getApplication().getApplicationContext().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.w(LOG_TAG, "cannot determine appVersion from application context");
		}

		if ((appVersion != null) && !"".equals(appVersion))
		{
			ret = true;
		}
		else
		{
			Log.w(LOG_TAG, "config param \"appVersion\" could not be determined");
		}

		return ret;
	}
	
	/**
	 * Meant to run after initialize, because client_version reads appVersion and would be null
	 * before it.
	 */
	public void postInitialization()
	{
		// bulk initialization for default user attributes
		Map <String, Object> defaultUserAttributes = new HashMap <String, Object>();
		defaultUserAttributes.put("push_notifications_enabled", true);
		defaultUserAttributes.put("client_version", appVersion);
		defaultUserAttributes.put("install_source", getApplication().getPackageManager().getInstallerPackageName(getApplication().getPackageName()));
		defaultUserAttributes.put("device_model", Build.MODEL);
		defaultUserAttributes.put("device_platform", "Android");
		defaultUserAttributes.put("device_architecture", Build.CPU_ABI);
		defaultUserAttributes.put("device_platform_version", Build.VERSION.RELEASE);
		defaultUserAttributes.put("utc_offset", getUtcOffsetInMinutes());
		
		// initial user attributes update
		updateUserAttributes(defaultUserAttributes);
	}

	@Override
	public void setListener(UserAttributesListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void updateUserAttributes(Map<String, Object> updatedUserAttributes)
	{
		// putAll overwrites keys that are already present, and keys missing from the update keep
		// their earlier values. The listener gets only this update, not the merged map.
		userAttributes.putAll(updatedUserAttributes);

		if (listener != null)
		{
			listener.callback(updatedUserAttributes);
		}
	}

	public boolean hasNewTrackingUserAttributes()
	{
		return FlareSDKUtil.getHashFromMap(userAttributes) != userAttributesHash;
	}

	public String getTrackingUserAttributes()
	{
		// Storing the hash here makes hasNewTrackingUserAttributes return false until a later
		// update changes the map's hash.
		userAttributesHash = FlareSDKUtil.getHashFromMap(userAttributes);
		return gson.toJson(userAttributes, stringToObjectMapType);
	}
	
	private long getUtcOffsetInMinutes()
	{
		// get the current offset of the default timezone; this accounts for DST and thus can differ over the course of a year
		// Note: if an explicitly set non-DST timezone should be supported, it could be implemented as a config option so the user can switch it when needed
		
		GregorianCalendar cal = new GregorianCalendar();
		// The offset is taken at the current instant, so it includes daylight saving. For example,
		// 3,600,000 ms converts to 60 minutes, and any partial minute is truncated.
		int raw = cal.getTimeZone().getOffset(cal.getTimeInMillis());
		return TimeUnit.MINUTES.convert(raw, TimeUnit.MILLISECONDS);
	}
}
