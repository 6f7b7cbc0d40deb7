/*
 * Drives LogoActivity under Robolectric through the consent dialog, the permission request, the
 * splash ad step and the hand-off to UnityPlayerActivity, and checks the timing of each path. Each
 * test launches through the manifest's launcher intent, and some first store consent or grant
 * permissions so the activity starts at a later step. The SplashAd class in this project posts
 * onAdFailed to the main looper, so the ad paths are driven by idling that looper in steps.
 * LogoActivity and Ka keep static state across instances, so resetProcessState restores it before
 * every test.
 */
package edu.cybenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayerActivity;
import com.zlzs.wxkp.nearme.gamecenter.R;

import edu.Ka;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {
    /**
     * The test expects the permission request to ask for exactly this many permissions, with
     * request code 100.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LogoActivity> controller;

    /** The static state that LogoActivity and Ka keep for the process, as at its start. */
    @Before
    public void resetProcessState() throws Exception {
        set(LogoActivity.class, "txtTime", 3000);
        set(LogoActivity.class, "sp", null);
        set(LogoActivity.class, "me", null);
        set(LogoActivity.class, "isWillGo", false);
        set(LogoActivity.class, "isFetched", false);
        set(LogoActivity.class, "mSplashAd", null);
        set(LogoActivity.class, "mLandSplashAd", null);
        set(Ka.class, "CONFIG", "game.properties");
        set(Ka.class, "loaded", false);
        // c is final, so it is cleared rather than reassigned; both members are public and need no
        // reflection.
        Ka.c.clear();
        Ka.AD_OPEN = true;
    }

    /**
     * Works only on static fields, since the receiver is null; a misspelled name throws
     * NoSuchFieldException and fails the test.
     */
    private static void set(Class<?> k, String name, Object value) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static Object get(String name) throws Exception {
        Field f = LogoActivity.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Starts the activity that the launcher intent of the manifest names. */
    private LogoActivity launch(boolean isTaskRoot) {
        // Asserting the launcher component makes every test fail if the manifest stops launching
        // LogoActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LogoActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(LogoActivity.class, intent);
        // The flag must be set before setup runs the creation callbacks, or the task-root check
        // would see the default.
        shadowOf(controller.get()).setIsTaskRoot(isTaskRoot);
        return controller.setup().get();
    }

    private LogoActivity launchReturning(boolean granted) {
        // commit writes synchronously, so the stored consent is in place before the activity reads
        // it.
        app.getSharedPreferences("kdivs_oppo", Context.MODE_PRIVATE).edit()
                .putString(LogoActivity.PRIVATECHECK, "true").commit();
        // With every permission granted, the activity skips the request and goes on to the ad
        // step.
        if (granted)
            shadowOf(app).grantPermissions(PERMISSIONS);
        return launch(true);
    }

    /**
     * Returns null when no dialog has been shown, which the assertNull checks rely on.
     */
    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static ClickableSpan[] links() {
        // The cast fails if the message is plain text without spans.
        Spanned text = (Spanned) ((TextView) dialog().findViewById(R.id.pri_alert_dialog_message)).getText();
        return text.getSpans(0, text.length(), ClickableSpan.class);
    }

    private static void confirm() {
        dialog().findViewById(com.unity3d.player.R.id.forever).performClick();
    }

    private static void idleFor(long ms) {
        // The main looper is paused, so time only passes here, and tasks that come due run in
        // order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the ad step after the permission answer and returns when the game opens (ms). */
    private long msUntilGameOpens(LogoActivity act) {
        // new int[] holds zeros, and 0 is PERMISSION_GRANTED, so every permission reads as
        // granted.
        act.onRequestPermissionsResult(100, PERMISSIONS, new int[PERMISSIONS.length]);
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(act).getNextStartedActivity() != null) ; // the permission request
        // Stepping 1 ms at a time makes the returned value the delay, accurate to the millisecond.
        // For example, a start that is due at 3000 ms is found on the 3000th pass. The 6000 bound
        // is above the longest expected delay of 5000, and -1 means that nothing was started.
        for (long ms = 1; ms <= 6000; ms++) {
            idleFor(1);
            if (shadowOf(act).peekNextStartedActivity() != null)
                return ms;
        }
        return -1;
    }

    @Test
    public void launchIsFullScreenAndShowsConsentDialog() {
        LogoActivity act = launch(true);

        WindowManager.LayoutParams attrs = act.getWindow().getAttributes();
        assertTrue((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                attrs.layoutInDisplayCutoutMode);
        // Masking with these bits ignores any other bits that may be set, such as the layout
        // flags.
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, act.getWindow().getDecorView().getSystemUiVisibility() & hidden);
        assertTrue(dialog().isShowing());
        assertFalse(shadowOf(dialog()).isCancelable());
        // One span for the service agreement and one for the privacy policy.
        assertEquals(2, links().length);
    }

    @Test
    public void confirmStoresConsentTellsUnityAndRequestsPermissions() {
        LogoActivity act = launch(true);
        Dialog consent = dialog();
        confirm();

        assertEquals("true", app.getSharedPreferences("kdivs_oppo", Context.MODE_PRIVATE)
                .getString("private_check", null));
        // The Unity logger writes object.method(argument), so this reads as object GameManager,
        // method OnPrivateAgreed, argument true.
        assertEquals("GameManager.OnPrivateAgreed(true)", ShadowLog.getLogsForTag("Unity").get(0).msg);
        assertFalse(consent.isShowing());
        assertEquals(100, shadowOf(act).getLastRequestedPermission().requestCode);
        assertEquals(PERMISSIONS.length, shadowOf(act).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void unityIsNotToldWithoutAnObjectName() {
        launch(true);
        // The empty name is set after launch but before the click, so the setting is read when the
        // user confirms.
        Ka.c.put("private_obj", "");
        confirm();
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
    }

    @Test
    public void linksOpenServiceAgreementAndPrivacyPolicy() {
        launch(true);
        ClickableSpan[] links = links();
        String[] urls = {"https://example.com/privacy2", "https://example.com/privacy"};
        // The spans are in text order: the service agreement first, then the privacy policy, each
        // loaded into the dialog's WebView.
        for (int i = 0; i < 2; i++) {
            links[i].onClick(null);
            WebView web = dialog().findViewById(com.unity3d.player.R.id.group_divider);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void returningUserSkipsDialogToPermissions() {
        LogoActivity act = launchReturning(false);
        assertNull(dialog());
        assertEquals(100, shadowOf(act).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedPermissionsGoStraightToSplashAd() throws Exception {
        LogoActivity act = launchReturning(true);
        // No request is recorded because every permission was already granted.
        assertNull(shadowOf(act).getLastRequestedPermission());
        assertNotNull(get("mSplashAd"));
    }

    @Test
    public void failedAdOpensGameAfter3000ms() {
        // The failed ad only shortens the wait to 3000 ms.
        assertEquals(3000, msUntilGameOpens(launchReturning(false)));
    }

    @Test
    public void withoutAdNoticeStays5000ms() throws Exception {
        LogoActivity act = launchReturning(false);
        // Ads are switched off after launch but before the permission answer, so the flag is read
        // at the ad step.
        Ka.AD_OPEN = false;
        assertEquals(5000, msUntilGameOpens(act));
        assertNull(get("mSplashAd"));

        // Resetting mid-test gives the second case a fresh process state; a blank position id then
        // takes the same no-ad path as AD_OPEN=false.
        resetProcessState();
        act = launchReturning(false);
        Ka.c.put("oppo_splash_pos_id", "");
        assertEquals(5000, msUntilGameOpens(act));
        assertNull(get("mSplashAd"));
    }

    @Test
    public void landscapeMakesLandSplashAd() throws Exception {
        LogoActivity act = launchReturning(false);
        Ka.c.put("screenOrientation", "Landscape");
        // No idling is needed, because the landscape ad is created inside the permission callback
        // itself.
        act.onRequestPermissionsResult(100, PERMISSIONS, new int[PERMISSIONS.length]);
        assertNotNull(get("mLandSplashAd"));
        assertNull(get("mSplashAd"));
    }

    @Test
    public void noticeThenGameOpensOnce() {
        LogoActivity act = launchReturning(true);
        // Runs the posted ad failure, which shows the notice.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        assertEquals(1, decor.getChildCount());
        TextView notice = (TextView) ((RelativeLayout) decor.getChildAt(0)).getChildAt(0);
        assertTrue(notice.getText().toString().startsWith("健康游戏忠告"));

        idleFor(3000);
        Intent game = shadowOf(act).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), game.getComponent().getClassName());
        // Equality, not masking, so any extra flag on the game intent fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, game.getFlags());
        assertTrue(act.isFinishing());

        // A second goNext after the hand-off must not start the game again within 5000 ms.
        LogoActivity.goNext();
        idleFor(5000);
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void missingSettingsShowInitFailure() throws Exception {
        set(Ka.class, "CONFIG", "missing.properties");
        // Without the settings file Ka.loaded stays false, so the activity shows the alert instead
        // of opening the game.
        LogoActivity act = launchReturning(true);
        shadowOf(Looper.getMainLooper()).idle();
        idleFor(5000);
        assertEquals("初始化失败!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void backIsSwallowedAndDestroyReleasesAd() {
        LogoActivity act = launchReturning(true);
        // true means the back key was consumed, so it does not close the splash screen.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        controller.destroy();
        // Index 1 is the second MobAd entry; one entry is logged under that tag before destroyAd.
        assertEquals("destroyAd 100000", ShadowLog.getLogsForTag("MobAd").get(1).msg);
    }

    @Test
    public void secondInstanceOverTheGameIsNotApproved() {
        // A LogoActivity that is not the task root is finished before any dialog is shown.
        LogoActivity act = launch(false);
        assertNull(dialog());
        assertTrue(act.isFinishing());
    }

    @Test
    public void helpersTheGameCalls() {
        // Before any consent is stored, the lookup returns an empty string, not null.
        assertEquals("", LogoActivity.getSp(LogoActivity.PRIVATECHECK));
        LogoActivity act = launchReturning(true);
        assertEquals("true", LogoActivity.getSp(LogoActivity.PRIVATECHECK));

        // false makes confirming only close the dialog; no permission request is recorded.
        LogoActivity.alertPrivate(act, false);
        confirm();
        assertFalse(dialog().isShowing());
        assertNull(shadowOf(act).getLastRequestedPermission());

        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2.75f;
        // 80 dp × 2.75 density = 220 px.
        assertEquals(220, LogoActivity.dpToPx(80, metrics));
        assertEquals("示例游戏", LogoActivity.getAppName(app));
    }
}
