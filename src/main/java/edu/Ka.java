package edu;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Ka {
    private static final String TAG = "Ka";
    // 游戏配置文件，位于 assets
    private static String CONFIG = "game.properties";
    private static boolean loaded = false;

    /** The game's settings, read once from CONFIG by isMain. */
    public static final Properties c = new Properties();
    /** Ads are on unless the settings say ad_open=false. */
    public static boolean AD_OPEN = true;

    /**
     * Loads the settings, then approves this instance. A LogoActivity that is not the root of its
     * task was started again over the running game: it is finished and not approved.
     */
    public static boolean isMain(Activity act) {
        // The flag is set only after a successful load, so a failed read is retried on the next
        // call and isGoMain stays false until then.
        if (!loaded) {
            try (InputStream in = act.getAssets().open(CONFIG)) {
                c.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                // Only the exact lowercase text "false" turns ads off. A missing key, "FALSE" or
                // any other value leaves them on.
                AD_OPEN = !"false".equals(c.getProperty("ad_open"));
                loaded = true;
            } catch (Exception e) {
                loge("====> load " + CONFIG + " failed: " + e);
            }
        }
        // The settings are loaded even for an instance that is then finished here.
        if (!act.isTaskRoot()) {
            act.finish();
            return false;
        }
        return true;
    }

    /** The game can be opened only once its settings were loaded. */
    public static boolean isGoMain() {
        return loaded;
    }

    public static void alert(Activity act, String msg) {
        new AlertDialog.Builder(act)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    public static void logi(String msg) {
        Log.i(TAG, msg);
    }

    public static void loge(String msg) {
        Log.e(TAG, msg);
    }

    public static void unitySendMessage(String obj, String fn, String msg) {
        UnityPlayer.UnitySendMessage(obj, fn, msg);
    }
}
