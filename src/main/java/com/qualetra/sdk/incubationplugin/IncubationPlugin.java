/*
 * Connects the app to an incubation gateway. initialize reads the game id, gateway URL, app
 * version and timing settings and builds the client. setGameUserId then logs in with credentials
 * cached for that game user, or registers a new user and caches the result; either way it keeps
 * the session id and hands the platform user to the consumer. Once setPlatformUser reports the
 * platform user, the plugin starts a periodic upload of user attribute changes and sends any
 * receipts that were cached while authentication was pending. Failed authentication is retried on
 * the scheduler. Pause and stop cancel every scheduled task, and resume restarts the tasks still
 * needed.
 */
package com.qualetra.sdk.incubationplugin;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPlatformUserConsumer;
import com.qualetra.sdk.IFlareSDKPlatformUserIdProviderPlugin;
import com.qualetra.sdk.IFlareSDKReceiptValidationPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IncubationPlugin extends FlareSDKPlugin implements IFlareSDKPlatformUserIdProviderPlugin, IFlareSDKReceiptValidationPlugin, IFlareSDKEventPlugin {
    private static final String LOG_TAG = "IncubationPlugin";
    private static final String CACHED_RECEIPTS = "cachedReceipts";
    private static final String RETRY_AUTHENTICATION_DELAY_SECONDS_KEY = "retryAuthenticationDelaySeconds";
    private static final String RETRY_AUTHENTICATION_INTERVAL_SECONDS_KEY = "retryAuthenticationIntervalSeconds";
    private static final String USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY = "userAttributeUpdateDelaySeconds";
    private static final String USER_ATTRIBUTE_UPDATE_INTERVAL_SECONDS_KEY = "userAttributeUpdateIntervalSeconds";
    /**
     * Stays null until initialize returns true, so initialize must succeed before any method here
     * reaches a network call.
     */
    private IncubationGatewayClient client;
    private IFlareSDKPlatformUserConsumer platformUserIdConsumer;
    private boolean debugLogging;
    private String incubationGatewayUrl;
    private String appVersion;
    private String gameId;
    private String currentPlatformUserId;
    private String currentPassword;
    private String currentGameUserId;
    /**
     * Set only from successful login or register answers; trackEvent drops events while it is
     * null.
     */
    private String currentSessionId;
    private FixedSchedulerService fixedSchedulerService;
    /**
     * These four values are in seconds because FixedSchedulerService uses TimeUnit.SECONDS. Config
     * keys can override them, e.g. the defaults give a first run 10 s after scheduling and then
     * one every 30 s.
     */
    private long retryAuthenticationDelaySeconds = 10;
    private long retryAuthenticationIntervalSeconds = 30;
    private long userAttributeUpdateDelaySeconds = 10;
    private long userAttributeUpdateIntervalSeconds = 30;
    /**
     * Set only by setPlatformUser and never cleared here. It decides whether receipts are cached
     * or sent, whether a retry run stops, and what onActivityResumed restarts.
     */
    private boolean platformAuthenticationDone = false;
    // a register or login request has been sent and not answered yet
    private boolean authenticationInProgress = false;
    // filled on the caller's thread, sent and cleared on the scheduler's
    private Map<String, Object> userAttributeUpdates = Collections.synchronizedMap(new HashMap<String, Object>());
    /**
     * Merges each callback into the pending map, so a later value for the same attribute
     * overwrites an earlier one and only the newest value is uploaded.
     */
    private final IFlareSDKUserAttributesProvider.UserAttributesListener userAttributesListener = new IFlareSDKUserAttributesProvider.UserAttributesListener() {
        @Override
        public void callback(Map<String, Object> updates) {
            userAttributeUpdates.putAll(updates);
        }
    };

    public IncubationPlugin(Application application) {
        super(application);
        fixedSchedulerService = new FixedSchedulerService();
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        boolean success = true;
        // Both values are cast to String, so a non-String entry throws ClassCastException here.
        gameId = (String) config.get("gameId");
        incubationGatewayUrl = (String) config.get("incubationGatewayUrl");
        try {
            // The version comes from the package's versionName. If the lookup fails, appVersion
            // stays null and the check below rejects the config.
            appVersion = application.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(application.getApplicationContext().getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(LOG_TAG, "cannot determine appVersion from application context");
        }

        // The checks form an else-if chain, so only the first missing value is logged.
        if (gameId == null || "".equals(gameId)) {
            success = false;
            Log.w(LOG_TAG, "config param \"gameId\" missing or invalid");
        } else if (incubationGatewayUrl == null || "".equals(incubationGatewayUrl)) {
            success = false;
            Log.w(LOG_TAG, "config param \"incubationGatewayUrl\" missing or invalid");
        } else if(appVersion == null || "".equals(appVersion)){
            success = false;
            Log.w(LOG_TAG, "config param \"appVersion\" could not be determined");
        }

        if (success) {
            // The timing values are read only when the required values are present; each one that
            // is given must be a Long.
            retryAuthenticationDelaySeconds = getFromConfigOrDefault(config, RETRY_AUTHENTICATION_DELAY_SECONDS_KEY, retryAuthenticationDelaySeconds);
            retryAuthenticationIntervalSeconds = getFromConfigOrDefault(config, RETRY_AUTHENTICATION_INTERVAL_SECONDS_KEY, retryAuthenticationIntervalSeconds);
            userAttributeUpdateDelaySeconds = getFromConfigOrDefault(config, USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY, userAttributeUpdateDelaySeconds);
            userAttributeUpdateIntervalSeconds = getFromConfigOrDefault(config, USER_ATTRIBUTE_UPDATE_INTERVAL_SECONDS_KEY, userAttributeUpdateIntervalSeconds);
            client = new IncubationGatewayClient(incubationGatewayUrl, gameId);
        }

        return success;
    }

    @Override
    public void setGameUserId(final String gameUserId) {
        // An empty id is refused here because it would also be the storage key for the cached
        // credentials.
        if(gameUserId == null || "".equals(gameUserId)){
            throw new IllegalArgumentException("gameUserId cannot be null or empty");
        }

        currentGameUserId = gameUserId;
        DebugLog("setGameUserId " + currentGameUserId);

        // Any pending retry is cancelled so that only this attempt is in flight; a failed answer
        // schedules a new retry.
        fixedSchedulerService.stopTask(FixedSchedulerService.TaskType.AUTHENTICATION_RETRY);
        // Set before the request goes out, so onActivityResumed does not start a second attempt
        // while this one awaits its answer.
        authenticationInProgress = true;

        // Credentials exist for a game user only after a successful registration stored them under
        // that id.
        UserCredentials credentials = storage.getCacheObjectForKey(currentGameUserId, UserCredentials.class);
        if (credentials != null) {
            DebugLog("Found credentials, logging in...");
            client.login(credentials.getUser(), appVersion, new Callback<UserCredentials>() {
                @Override
                public void onResponse(Call<UserCredentials> call, Response<UserCredentials> response) {
                    // Cleared first on every answer, so a later resume may start a new attempt.
                    authenticationInProgress = false;
                    DebugLog("login response: " + response);
                    UserCredentials result = response.body();
                    if (result == null) {
                        // Integer division picks the status class: 401 gives 4 and ends the
                        // attempt with no retry, while 503 gives 5 and schedules a retry. A 2xx
                        // with an empty body also retries.
                        if (response.code() / 100 == 4) {
                            Log.e(LOG_TAG, "HTTP client error " + response.code() + ", aborting platform login!");
                        } else {
                            Log.w(LOG_TAG, "didn't receive credentials, scheduling retry.");
                            scheduleRetryAuthentication();
                        }
                    }else {
                        UserCredentials.User user = result.getUser();
                        // On login the cached credentials are not rewritten; only the session id
                        // and the platform user from the answer are used.
                        currentSessionId = result.getSessionId();
                        platformUserIdConsumer.setPlatformUser(user.getPlatformUserId(), user.getPassword());
                    }
                }

                @Override
                public void onFailure(Call<UserCredentials> call, Throwable t) {
                    authenticationInProgress = false;
                    Log.w(LOG_TAG, "Something wrong when trying to login", t);
                    scheduleRetryAuthentication();
                }
            });
        } else {
            DebugLog("Couldn't find credentials, registering...");
            client.register(appVersion, new Callback<UserCredentials>() {
                @Override
                public void onResponse(Call<UserCredentials> call, Response<UserCredentials> response) {
                    authenticationInProgress = false;
                    DebugLog("register response: " + response);
                    UserCredentials result = response.body();
                    if (result == null) {
                        if (response.code() / 100 == 4) {
                            Log.e(LOG_TAG, "HTTP client error " + response.code() + ", aborting platform registration!");
                        } else {
                            Log.w(LOG_TAG, "didn't receive credentials, scheduling retry.");
                            scheduleRetryAuthentication();
                        }
                    } else {
                        DebugLog("PlatformUserId " + result.getUser().getPlatformUserId());
                        // Stored under the game user id, so the next setGameUserId for this user
                        // logs in instead of registering again.
                        storage.setCacheObjectForKey(gameUserId, result);
                        currentSessionId = result.getSessionId();
                        platformUserIdConsumer.setPlatformUser(result.getUser().getPlatformUserId(), result.getUser().getPassword());
                    }
                }

                @Override
                public void onFailure(Call<UserCredentials> call, Throwable t) {
                    authenticationInProgress = false;
                    Log.w(LOG_TAG, "Something wrong when trying to register", t);
                    scheduleRetryAuthentication();
                }
            });
        }
    }

    @Override
    public void trackEvent(String eventName, Map<String, Object> eventPayload) {
        // Events sent before authentication has produced a session id are logged and dropped, not
        // queued.
        if (currentSessionId == null) {
            Log.w(LOG_TAG, "cannot track event " + eventName + ", no sessionId available");
        } else {
            // The event name travels in the metadata, and the payload is passed on as given. Each
            // call sends a list holding one event.
            Map<String, Object> metaData = new HashMap<String, Object>();
            metaData.put("eventName", eventName);
            TrackingEvent event =
                    new TrackingEvent(
                            "EVENT",
                            currentSessionId,
                            appVersion,
                            metaData,
                            eventPayload);

            List<TrackingEvent> events = new ArrayList<TrackingEvent>();
            events.add(event);

            client.events(events, new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    DebugLog("trackEvent onResponse, status: " + response.code());
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.w(LOG_TAG, "trackEvent failure:", t);
                }
            });
        }
    }

    @Override
    public void validateReceipt(String productId, String isoCurrencyCode, String receipt, String signature) {
        DebugLog("validateReceipt");
        // Before the platform user is known, each receipt is appended to the list persisted under
        // CACHED_RECEIPTS. That list is read, extended and written back on every call.
        if(!platformAuthenticationDone){
            List<CachedReceipt> cachedReceipts = storage.getCacheObjectForKey(CACHED_RECEIPTS, List.class);
            if(cachedReceipts == null){
                cachedReceipts = new ArrayList<>();
            }
            cachedReceipts.add(new CachedReceipt(productId, isoCurrencyCode, receipt, signature));
            storage.setCacheObjectForKey(CACHED_RECEIPTS, cachedReceipts);
            Log.w(LOG_TAG, "platform authentication not finished, storing receipts for later processing");
        }else{
            // After authentication the receipt is sent at once with the current platform and game
            // user ids; the outcome is only logged.
            client.validateReceipt(
                    currentPlatformUserId,
                    currentGameUserId,
                    productId,
                    isoCurrencyCode,
                    receipt,
                    signature,
                    new Callback<Void>() {
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            DebugLog("receipt validation success! status: " + response.code());
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            DebugLog("receipt validation error " + t);
                        }
                    });
        }
    }

    /**
     * A missing or null entry yields the default. A present value is cast to Long, so 60L gives
     * 60, while an Integer 60 throws ClassCastException.
     */
    private long getFromConfigOrDefault(Map<String, Object> config, String paramName, long defaultValue){
        Object value = config.get(paramName);
        long result = defaultValue;
        if(value != null){
            result = (Long) value;
        }
        return result;
    }


    @Override
    public void setPlatformUserConsumer(IFlareSDKPlatformUserConsumer platformUserConsumer) {
        this.platformUserIdConsumer = platformUserConsumer;
    }

    @Override
    public void setUserAttributesProvider(IFlareSDKUserAttributesProvider userAttributesProvider) {
        // From this point, reported changes collect in the pending map; they are uploaded only
        // once the attribute job runs after authentication.
        userAttributesProvider.setListener(userAttributesListener);
    }

    @Override
    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    @Override
    public void setPlatformUser(String platformUserId, String password) {
        this.currentPlatformUserId = platformUserId;
        this.currentPassword = password;
        // The flag is set before validatePendingReceipts, so each cached receipt takes the sending
        // branch of validateReceipt instead of being cached again.
        this.platformAuthenticationDone = true;
        // Replaces any earlier attribute job, so repeated calls leave a single job running.
        scheduleUserAttributeUpdateJob();
        validatePendingReceipts();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Pausing stops all tasks, so resuming restarts whatever is still needed: authentication
        // if it is unfinished, no request awaits its answer and a game user id is known, otherwise
        // the attribute job.
        if(!platformAuthenticationDone && !authenticationInProgress && currentGameUserId != null && !"".equals(currentGameUserId)){
            DebugLog("retrying authentication");
            setGameUserId(currentGameUserId);
        }

        if(platformAuthenticationDone){
            DebugLog("re-scheduling userAttributeUpdate");
            scheduleUserAttributeUpdateJob();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cancels both the retry and the attribute job. Pending attribute changes remain in the
        // map and go out in the first run after a resume.
        fixedSchedulerService.stopAllTasks();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Has the same effect as pausing, so a resume after either one restarts the needed tasks.
        fixedSchedulerService.stopAllTasks();
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Releases the scheduler's threads; the next task scheduled, on a resume or a retry,
        // starts new ones.
        fixedSchedulerService.shutDown();
    }

    /**
     * While authentication is unfinished, each run calls setGameUserId, which cancels this very
     * task before sending. A failed answer then schedules a fresh task, so the next attempt comes
     * retryAuthenticationDelaySeconds after each failure.
     */
    private void scheduleRetryAuthentication(){
        DebugLog("scheduling authentication retry");
        fixedSchedulerService.scheduleAtFixedRate(FixedSchedulerService.TaskType.AUTHENTICATION_RETRY, new Runnable() {

            @Override
            public void run() {
                DebugLog("run retryAuthenticationIfNecessary");
                // A run after setPlatformUser has marked authentication done only cancels the
                // task.
                if(platformAuthenticationDone){
                    fixedSchedulerService.stopTask(FixedSchedulerService.TaskType.AUTHENTICATION_RETRY);
                } else {
                    DebugLog("authentication retrying...");
                    setGameUserId(currentGameUserId);
                }
            }

        }, retryAuthenticationDelaySeconds, retryAuthenticationIntervalSeconds);
    }

    /**
     * Each run uploads to currentPlatformUserId, which setPlatformUser has set before this job is
     * first scheduled.
     */
    private void scheduleUserAttributeUpdateJob(){
        DebugLog("scheduling updateUserAttributes");
        fixedSchedulerService.scheduleAtFixedRate(FixedSchedulerService.TaskType.USER_ATTRIBUTE_UPDATE, new Runnable() {

            @Override
            public void run() {
                DebugLog("running scheduled userAttributesUpdate");

                // Pending updates are copied and the map is cleared under its lock before sending,
                // so changes reported afterwards go in the next run. A failed send does not put
                // them back.
                if(!userAttributeUpdates.isEmpty()){
                    List<IncubationGatewayClient.UserAttributeUpdate> userAttributeUpdateList = new ArrayList<>();
                    synchronized (userAttributeUpdates) {
                        for (Map.Entry<String, Object> userAttribute : userAttributeUpdates.entrySet()) {
                            userAttributeUpdateList.add(new IncubationGatewayClient.UserAttributeUpdate(userAttribute.getKey(), userAttribute.getValue()));
                        }
                        userAttributeUpdates.clear();
                    }

                    // The request is built from the copy after the lock is released, so new
                    // callbacks are not blocked while it is sent.
                    client.userAttributes(currentPlatformUserId, userAttributeUpdateList, new Callback<Void>(){
                        @Override
                        public void onResponse(Call<Void> call, Response<Void> response) {
                            DebugLog("finished userAttributesUpdate with status " + response.code());
                        }

                        @Override
                        public void onFailure(Call<Void> call, Throwable t) {
                            DebugLog("failure when userAttributesUpdate: " + t);
                        }
                    });
                }
            }
        }, userAttributeUpdateDelaySeconds, userAttributeUpdateIntervalSeconds);
    }

    /**
     * Runs only from setPlatformUser, after the flag is set, so every cached receipt is passed
     * straight on to the gateway.
     */
    private void validatePendingReceipts() {
        DebugLog("Validating pending receipts");
        List<CachedReceipt> cachedReceipts = storage.getCacheObjectForKey(CACHED_RECEIPTS, List.class);
        if(cachedReceipts != null){
            for(CachedReceipt cachedReceipt : cachedReceipts){
                validateReceipt(cachedReceipt.getProductId(), cachedReceipt.getIsoCurrencyCode(), cachedReceipt.getReceipt(), cachedReceipt.getSignature());
            }
        }
        // The persisted list is emptied whether or not any receipt was found and whatever the
        // sends return, so each receipt is submitted once.
        storage.setCacheObjectForKey(CACHED_RECEIPTS, new ArrayList<CachedReceipt>());
    }

    /**
     * Writes debug output only after setDebugLogging(true); the Log.w and Log.e calls elsewhere
     * always write.
     */
    private void DebugLog(String string){
        if(debugLogging){
            Log.d(LOG_TAG, string);
        }
    }
}
