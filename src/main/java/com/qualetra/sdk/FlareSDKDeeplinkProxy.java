package com.qualetra.sdk;

import android.app.Activity;

/**
 * The activity a deeplink opens. FlareSDK reads its launch URI on every resume.
 */
public class FlareSDKDeeplinkProxy extends Activity {
}
