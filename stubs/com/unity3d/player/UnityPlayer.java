// Stand-in for the Unity engine's UnityPlayer: no game runs here, so a message for it is only logged.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String obj, String method, String msg) {
        // Only logs; Unity calls that GameObject's method.
        Log.i("Unity", obj + "." + method + "(" + msg + ")");
    }
}
