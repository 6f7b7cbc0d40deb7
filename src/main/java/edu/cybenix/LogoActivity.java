/*
 * Launch activity that puts a Unity game behind a privacy consent dialog, a permission request, an
 * optional splash ad and a timed health-gaming notice. onCreate stores the activity and
 * preferences in static fields, builds the notice layout, and calls showPrivate when
 * Ka.isMain(this) is true. A consent value already saved as "true" skips the dialog. After
 * consent, checkAndRequestPermissions either fetches the splash ad at once or asks for six
 * permissions, and onRequestPermissionsResult fetches it whatever the user chose. Every ad
 * dismissal, ad failure or no-ad path calls next, which swaps the window content for the notice
 * and lets goNext open UnityPlayerActivity after txtTime milliseconds.
 */
package edu.cybenix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.heytap.msp.mobad.api.InitParams;
import com.heytap.msp.mobad.api.MobAdManager;
import com.heytap.msp.mobad.api.ad.LandSplashAd;
import com.heytap.msp.mobad.api.ad.SplashAd;
import com.heytap.msp.mobad.api.listener.ISplashAdListener;
import com.heytap.msp.mobad.api.params.SplashAdParams;
import com.unity3d.player.UnityPlayerActivity;
import com.zlzs.wxkp.nearme.gamecenter.R;

import edu.Ka;

public class LogoActivity extends Activity {
    // 开屏广告拉取超时（毫秒）
    private static final int FETCH_TIME_OUT = 3000;
    /**
     * Delay in ms before UnityPlayerActivity starts once the notice shows. It stays 3000 when a
     * splash ad is attempted and is set to 5000 by fetchSplashAd when ads are off or no position
     * id is configured.
     */
    private static int txtTime = 3000;
    private static boolean mCanJump = true;
    /**
     * Full-screen white notice layout built in onCreate; next moves it into the decor view, so it
     * must exist before next runs.
     */
    private static RelativeLayout txtLayout;
    /**
     * Preference key whose value "true" records that the user accepted the privacy dialog.
     */
    public static final String PRIVATECHECK ="private_check";
    /**
     * Passed to requestPermissions; onRequestPermissionsResult does not check it.
     */
    private static final int REQUEST_PERMISSIONS_CODE = 100;

    /**
     * fetchSplashAd creates at most one of these two, chosen by screen orientation; onDestroy
     * releases whichever is non-null.
     */
    private static LandSplashAd mLandSplashAd;
    private static SplashAd mSplashAd;
    /**
     * Set in onCreate; getSp reads it and the consent button writes the accepted flag to it.
     */
    private static SharedPreferences sp;

    /**
     * Returns "" both before onCreate has set sp and when the key is absent, so callers can
     * compare with equals without a null check.
     */
    public static String getSp(String k) {
        if (sp == null)
            return "";
        return sp.getString(k, "");
    }

    /**
     * Shows url in a WebView inside a dialog whose only button just closes it; a null activity is
     * ignored. JavaScript is enabled before the page is loaded.
     */
    public static final void showPrivWebContent(String url, Activity act) {
        if (null == act)
            return;


        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        View layout = act.getLayoutInflater().inflate(R.layout.priv_alert_web,
                null);
        WebView webView = layout.findViewById(com.unity3d.player.R.id.group_divider);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(url);

        builder.setPositiveButton("确定", null);
        builder.setView(layout);
        builder.show();
    }

    /**
     * Builds and shows, on the UI thread, the consent dialog whose two bracketed titles open
     * documents through showPrivWebContent. Accepting saves PRIVATECHECK as "true" so later
     * launches skip the dialog, may send a message to Unity, and continues to the permission step
     * when isCheckPermission is true. Refusing ends the process.
     */
    public static final void alertPrivate(Activity act,boolean isCheckPermission) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alertPrivate = new AlertDialog.Builder(act)
                        .create();
                Ka.c.get("gameName").toString();

                String alertTxt = "游戏将使用如下权限: "
                        + "存储: 游戏存档功能; "
                        + "电话: 获取设备唯一标识; "
                        + "位置: 获取设备位置; "
                        + "\n 请阅读我们的《服务协议》和《隐私政策》。\n"
                        + "点击\"确定\"即表示您已阅读完毕并同意上述协议和政策中的全部内容。";
                // Base URL for both documents: the privacy policy loads it unchanged and the
                // service agreement appends "2", so a base of "P" loads "P2".
                final String privateUrl = Ka.c.get("private_url").toString();

                final SpannableStringBuilder style = new SpannableStringBuilder(
                        alertTxt);
                // Both titles are literals inside alertTxt, so indexOf finds them and each span
                // covers exactly the title, brackets included.
                int pos = alertTxt.indexOf("《服务协议》");
                style.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Ka.logi("=====> 《服务协议》clicked!!");
                        showPrivWebContent(privateUrl + "2", act);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(Color.parseColor("#2a90d7"));
                    }

                }, pos, pos + "《服务协议》".length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                pos = alertTxt.indexOf("《隐私政策》");
                style.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Ka.logi("=====> 《隐私政策》clicked!!");
                        showPrivWebContent(privateUrl, act);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(Color.parseColor("#2a90d7"));
                    }

                }, pos, pos + "《隐私政策》".length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ViewGroup v = (ViewGroup) LayoutInflater.from(act)
                        .inflate(R.layout.priv_alert, null);

                TextView tv = v
                        .findViewById(R.id.pri_alert_dialog_message);
                TextView agree = v
                        .findViewById(com.unity3d.player.R.id.forever);
                TextView exit = v
                        .findViewById(R.id.pri_alert_dialog_pri);
                tv.setText(style);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                // LinkMovementMethod routes taps on the TextView to the ClickableSpans; without it
                // the titles would be colored but not clickable.
                tv.setMovementMethod(LinkMovementMethod.getInstance());

                agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Ka.logi("=====> 隐私政策 确定");
                        // commit writes synchronously, so the flag is stored before the permission
                        // step begins.
                        sp.edit()
                                .putString(PRIVATECHECK, "true").commit();

                        // The message is sent only when both keys exist and the object name is
                        // non-empty; the payload is the string "true".
                        if (Ka.c.containsKey("private_obj") && Ka.c.containsKey("private_fn") && Ka.c.get("private_obj").toString().length() > 0) {
                            Ka.unitySendMessage(Ka.c.get("private_obj").toString(), Ka.c.get("private_fn").toString(), "true");
                        }
                        alertPrivate.dismiss();
                        if(isCheckPermission)
                            checkAndRequestPermissions();
                    }
                });

                exit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Ka.logi("=====> 退出游戏");
                        // Refusal terminates the whole process rather than just finishing this
                        // activity.
                        System.exit(0);
                    }
                });
                // Not cancelable, so Back or a tap outside cannot close the dialog without a
                // choice.
                alertPrivate.setCancelable(false);
                alertPrivate.show();
                // setContentView runs after show() because AlertDialog installs its own layout
                // when first shown, which would replace a view set earlier.
                alertPrivate.setContentView(v);
            }
        });

    }

    /**
     * A stored "true" goes straight to permissions. Anything else, including "" from getSp, shows
     * the dialog with the permission step chained after acceptance.
     */
    public static final void showPrivate() {
        if (getSp(PRIVATECHECK).equals("true")) {
            checkAndRequestPermissions();

        } else {
           alertPrivate(me,true);
        }

    }

    private static boolean isPMSDone = false;

    /**
     * Reached from each ad outcome and from the no-ad paths. Nothing here blocks repeated calls:
     * each call rebuilds the window content, while isWillGo in goNext keeps navigation to a single
     * scheduled start.
     */
    private static void next() {
        Ka.logi("====> next:" + mCanJump);
        ViewGroup dv = (ViewGroup) me.getWindow().getDecorView();
        int count = dv.getChildCount();
        // 倒序移除，避免下标随移除而错位
        for (int i = count - 1; i >= 0; i--) {
            dv.removeView(dv.getChildAt(i));
        }
        // A view can have only one parent, so txtLayout is detached first; without this, addView
        // would throw on a repeated call.
        ViewGroup p = (ViewGroup) txtLayout.getParent();
        if (p != null)
            p.removeView(txtLayout);
        dv.addView(txtLayout);
        goNext();
    }

    private static boolean isWillGo = false;
    /**
     * The first call sets isWillGo and every later call returns at once. When Ka.isGoMain() is
     * false, Ka.alert is called with a failure message and nothing is scheduled.
     */
    static void goNext() {
        if (isWillGo)
            return;
        isWillGo = true;
        if (Ka.isGoMain()) {
            Ka.logi("=====> will go main after " + txtTime);
            // The Handler is bound to the calling thread's looper and fires after txtTime ms. With
            // no splash ad that is 5000, so the notice stays up five seconds.
            new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    Intent intent = new Intent(me, UnityPlayerActivity.class);
                    // NEW_TASK with CLEAR_TASK starts the game in a fresh task without this
                    // activity in its back stack, and finish() closes this one as well.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    me.startActivity(intent);
                    me.finish();
                    return false;
                }
            }).sendEmptyMessageDelayed(0, txtTime);
        } else {
            Ka.alert(me, "初始化失败!");
        }
    }

    private static boolean isFetched = false;

    /**
     * Guarded by isFetched because it is reached both from checkAndRequestPermissions and from
     * onRequestPermissionsResult. If Ka.AD_OPEN is false, or the splash position id is missing or
     * empty, it goes straight to next with the 5000 ms notice. Otherwise it initializes the ad SDK
     * and builds a splash ad whose listener calls next on dismissal or failure.
     */
    private static void fetchSplashAd(Activity act) {
        if (isFetched)
            return;
        isFetched = true;

        if (!Ka.AD_OPEN) {
            txtTime = 5000;
            Ka.logi("====> No SplashAd!!!");
            next();
            return;
        }

        InitParams initParams = new InitParams.Builder()
                .setDebug(false).build();
        // Initialization happens before the position id is checked, so it runs even when no splash
        // ad is built afterwards.
        MobAdManager.getInstance().init(me.getApplication(),
                (String) Ka.c.get("oppo_ad_chanel"),
                initParams);


        if (Ka.c.get("oppo_splash_pos_id") == null
                || Ka.c.get("oppo_splash_pos_id").toString().equals("")) {
            txtTime = 5000;
            Ka.logi("====> No SplashAd!!!");
            next();
            return;
        }

        Ka.logi("====> fetchSplashAd!!!" + Ka.c.get("screenOrientation"));

        try {

            SplashAdParams splashAdParams = new SplashAdParams.Builder()
                    .setFetchTimeout(FETCH_TIME_OUT).setShowPreLoadPage(false)
                    .build();
            ISplashAdListener splashListener = new ISplashAdListener() {

                @Override
                public void onAdDismissed() {
                    Ka.logi("====> splash onAdDismissed");
                    next();
                }

                @Override
                public void onAdShow(String msg) {
                    Ka.logi("====> splash onAdShow");
                }

                @Override
                public void onAdShow() {
                    Ka.logi("====> splash onAdShow");
                }

                @Override
                public void onAdFailed(String msg) {
                    Ka.loge("====> splash onAdFailed old-- do nothing:" + msg);
                    next();

                }

                @Override
                public void onAdFailed(int code, String msg) {
                    Ka.loge("====> splash onAdFailed,code:" + code + " msg:"
                            + msg);
                    next();
                }

                @Override
                public void onAdClick() {
                    Ka.logi("====> splash onAdClick");
                }
            };
            // Any orientation value other than "landscape", ignoring case, gets the default splash
            // class.
            if (Ka.c.get("screenOrientation").toString().toLowerCase()
                    .equals("landscape")) {
                mLandSplashAd = new LandSplashAd(act,
                        Ka.c.get("oppo_splash_pos_id").toString(),
                        splashListener, splashAdParams);
            } else {
                mSplashAd = new SplashAd(act,
                        Ka.c.get("oppo_splash_pos_id").toString(),
                        splashListener, splashAdParams);
            }
        } catch (Exception e) {
            // Any exception while building the ad falls through to next, so the launch still
            // reaches the notice and the game.
            e.printStackTrace();
            next();
        }

    }

    /**
     * The result is rounded to the nearest pixel: for example, 10 dp at density 2.75 gives 27.5,
     * which rounds to 28.
     */
    public static int dpToPx(int dp, DisplayMetrics displayMetrics) {
        return Math.round(dp * displayMetrics.density);
    }

    /**
     * Returns null on any failure. For example, when labelRes is 0 the resource lookup throws and
     * the catch leads to the null return.
     */
    public static String getAppName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            return context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Static handle to the current instance, set in onCreate. showPrivate and the methods it leads
     * to rely on it, so they must not run before onCreate.
     */
    private static Activity me = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        me = this;
        // Preferences must be loaded before showPrivate; otherwise getSp returns "" and the
        // consent dialog shows again.
        sp = getSharedPreferences("kdivs_oppo", Context.MODE_PRIVATE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to be called before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Comm.openFullScreenModel(this);

        // The notice is built here but only attached to the window later, by next.
        txtLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        txtLayout.setLayoutParams(layoutParams);
        txtLayout.setBackgroundColor(Color.parseColor("#ffffff"));

        TextView tv = new TextView(this);
        tv.setText("健康游戏忠告\n\n"
                + "抵制不良游戏 拒绝盗版游戏\n"
                + "注意自我保护 谨防受骗上当\n"
                + "适度游戏益脑 沉迷游戏伤身\n"
                + "合理安排时间 享受健康生活\n\n");

        tv.setTextSize(25f);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp.addRule(RelativeLayout.CENTER_VERTICAL);

        tv.setLayoutParams(rp);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);

        TextView tvRight = new TextView(this);
        tvRight.setText("著作权人：青禾示例工作室\n"
                + "登记号：2000SR0000000");
        rp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        tvRight.setPadding(0, 0, 0, 80);
        tvRight.setLayoutParams(rp);
        tvRight.setGravity(Gravity.CENTER);
        tvRight.setTextColor(Color.BLACK);

        txtLayout.addView(tv);
        txtLayout.addView(tvRight);

        // An empty FrameLayout is the first content; next later clears the decor view and adds the
        // notice.
        FrameLayout wrapper = new FrameLayout(this);
        setContentView(wrapper);

        // The consent flow starts only when Ka.isMain(this) is true; otherwise nothing further
        // runs from onCreate.
        if (Ka.isMain(this))
            showPrivate();
    }

    /**
     * Fetches the splash ad directly when all six permissions are already held; otherwise it
     * requests them, and the result callback continues the flow.
     */
    private static void checkAndRequestPermissions() {

            if (hasNecessaryPMSGranted()) {
                fetchSplashAd(me);
            } else {
                ActivityCompat.requestPermissions(me, new String[]{
                                Manifest.permission.GET_ACCOUNTS, // 访问账号列表
                                Manifest.permission.READ_CALENDAR, // 读取日历的权限
                                Manifest.permission.READ_PHONE_STATE, // 读取手机信息权限
                                Manifest.permission.READ_EXTERNAL_STORAGE, // 读取外部存储权限
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, // 写入外部存储权限
                                Manifest.permission.ACCESS_FINE_LOCATION, // 调启定位权限
                        },
                        REQUEST_PERMISSIONS_CODE);
            }
        }

    /**
     * Returns false at the first of the six permissions that is not granted; isPMSDone is set only
     * when all six pass.
     */
    private static boolean hasNecessaryPMSGranted() {
        if (ActivityCompat.checkSelfPermission(me,
                Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me,
                Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (ActivityCompat.checkSelfPermission(me,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        isPMSDone = true;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores requestCode and grantResults, so the launch continues even if every permission
        // is denied.
        fetchSplashAd(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so Back does not close the splash screen.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Ka.logi("====> onResume ," + mCanJump);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Ka.logi("====> onPause," + mCanJump);
    }

    @Override
    protected void onDestroy() {
        // Releases whichever splash ad was created; both may be null when no ad was built.
        if (mSplashAd != null) {
            mSplashAd.destroyAd();
        }
        if (mLandSplashAd != null) {
            mLandSplashAd.destroyAd();
        }
        super.onDestroy();

    }
}
