// Stand-in for the Tune attribution SDK, which no registry here serves: it logs what Tune would
// measure instead of sending it. A deferred deeplink comes only from setDeferredDeeplink.
package com.tune;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Tune {

    private static final String LOG_TAG = "Tune";
    private static Tune instance;
    private static String deferredDeeplink;

    private String userId;

    public static Tune init(Context context, String advertiserId, String conversionKey, boolean turnOnTuneMarketingAutomation) {
        Log.i(LOG_TAG, "init advertiser " + advertiserId);
        instance = new Tune();
        return instance;
    }

    public static Tune getInstance() {
        return instance;
    }

    /**
     * What the attribution service would answer on the next checkForDeferredDeeplink; null for none.
     */
    public static void setDeferredDeeplink(String deeplink) {
        deferredDeeplink = deeplink;
    }

    public void setPackageName(String packageName) {
        Log.i(LOG_TAG, "packageName " + packageName);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        Log.i(LOG_TAG, "userId " + userId);
    }

    public void setReferralSources(Activity activity) {
    }

    /**
     * Answers at once, on the caller's thread, from the static value, whereas the Tune SDK asks
     * its attribution server and answers later.
     */
    public void checkForDeferredDeeplink(TuneDeeplinkListener listener) {
        if (deferredDeeplink != null) {
            listener.didReceiveDeeplink(deferredDeeplink);
        } else {
            listener.didFailDeeplink("no deferred deeplink");
        }
    }

    public void measureSession() {
        Log.i(LOG_TAG, "measureSession user " + userId);
    }

    public void measureEvent(TuneEvent event) {
        Log.i(LOG_TAG, "measureEvent user " + userId + ": " + event);
    }
}
