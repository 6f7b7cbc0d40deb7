// Stand-in for the OPPO ad SDK's MobAdManager: there is no ad service here, init only logs.
package com.heytap.msp.mobad.api;

import android.content.Context;
import android.util.Log;

public class MobAdManager {
    private static final MobAdManager INSTANCE = new MobAdManager();

    public static MobAdManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitParams params) {
        // Only logs, unlike the SDK's init.
        Log.i("MobAd", "init " + appId + " debug=" + params.debug);
    }
}
