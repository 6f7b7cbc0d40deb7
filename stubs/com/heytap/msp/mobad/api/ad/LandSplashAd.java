// Stand-in for the OPPO ad SDK's landscape splash ad: fails like the SplashAd stand-in.
package com.heytap.msp.mobad.api.ad;

import android.app.Activity;

import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;

public class LandSplashAd extends SplashAd {
    public LandSplashAd(Activity act, String posId, ISplashAdListener listener, SplashAdParams params) {
        super(act, posId, listener, params);
    }
}
