// Stand-in for the Tune attribution SDK (see com/tune/Tune.java): nothing to measure on these.
package com.tune.ma.application;

import android.app.Activity;

public class TuneActivity {
    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }
}
