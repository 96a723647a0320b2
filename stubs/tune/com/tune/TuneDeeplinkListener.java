// Stand-in for the Tune attribution SDK (see Tune.java).
package com.tune;

public interface TuneDeeplinkListener {
    void didReceiveDeeplink(String deeplink);

    void didFailDeeplink(String error);
}
