// Stand-in for the OPPO ad SDK's portrait splash ad. There is no ad service here: every ad fails,
// reported to the listener on the main thread after construction.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;

public class SplashAd {
    private final String posId;

    public SplashAd(Activity act, String posId, ISplashAdListener listener, SplashAdParams params) {
        this.posId = posId;
        // Always fails, unlike the SDK, which fetches an ad.
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailed(-1, "no ad for " + posId));
    }

    public void destroyAd() {
        Log.i("MobAd", "destroyAd " + posId);
    }
}
