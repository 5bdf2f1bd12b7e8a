/*
 * Launch screen that applies the saved language and then goes on to MainActivity or shows a
 * privacy dialog that cannot be cancelled. It goes straight on when an earlier agreement is stored
 * under "AGREE" in the "file" preferences. Every jump goes through handler message 0, which starts
 * MainActivity only while canJump is set and the activity is not paused. onResume posts that
 * message again, so a jump skipped during a pause happens on return. Agreeing saves the flag and
 * schedules the jump after one second; disagreeing ends the process.
 */
package com.syvolio.earwish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.multilanguagedemo.LanguageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends CheckPermission {

    private static final String TAG = "launch";
    WifiManager wifiManager;

    /**
     * Whether the activity may jump to the main screen.
     */
    public boolean canJump = false;
    /**
     * Set in onPause and cleared in onResume; while it is true, message 0 does nothing.
     */
    public boolean isPause = false;

    private final String splashADId = Constants.ADGoSlashAd;

    private ViewGroup container;
    private RelativeLayout logoLayout;
    /**
     * Cancelled and cleared just before the activity finishes, so its task cannot post again.
     */
    Timer launchTimer;
    /**
     * Message 0 finishes the activity only while this reference still resolves.
     */
    private WeakReference<Activity> loadingActivity;
    /**
     * Holds the privacy dialog built by showPrivacy; onClickAgree dismisses it, so the dialog must
     * have been shown first.
     */
    Dialog dialog;

    boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState,true);

        loadingActivity = new WeakReference<Activity>(this);
        LanguageUtil.getSystemDefaultLanguage(LoadingActivity.this);
        LanguageUtil.setLanguage(LoadingActivity.this);
        setContentView(R.layout.activity_loading);
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(WIFI_SERVICE);


        container = findViewById(R.id.splash_container);
        logoLayout = findViewById(R.id.logo_layout);

        // Chooses between the delayed jump and the privacy dialog.
        privacyCheck(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        isPause = false;
        // With an agreement stored, privacyCheck sets canJump in onCreate, so the first onResume
        // posts message 0 at once; that message then removes the pending 1000 ms one, and the jump
        // happens a single time.
        if (canJump) {
            handler.sendEmptyMessageDelayed(0, 0);
        }
    }

    /**
     * Bound to the main looper, so startActivity and finish run on the UI thread even when
     * LaunchTimerTask posts from its timer thread.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    // go to the main screen when allowed and not paused
                    handler.removeMessages(1);
                    handler.removeMessages(0);
                    if (canJump && !isPause) {
                        startActivity(MainActivity.class);
                        if (loadingActivity.get() != null) {
                            if (launchTimer != null) {
                                launchTimer.cancel();
                                launchTimer = null;
                            }
                            finish();
                        }
                    }
                    break;
                case 1:
                    // enable wifi, then jump
                    handler.removeMessages(0);
                    handler.removeMessages(1);
                    // Turns wifi on, then takes the same path as message 0 at once.
                    wifiManager.setWifiEnabled(true);
                    handler.sendEmptyMessageDelayed(0, 0);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs on the Timer's own thread; it only sets canJump and posts to handler, leaving all UI
     * work to the main thread.
     */
    class LaunchTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.i(TAG, "launchTimer.schedule");
            canJump = true;
            handler.sendEmptyMessageDelayed(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        // A delayed message 0 left pending would otherwise start MainActivity after this screen is
        // gone.
        handler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Dismisses the privacy dialog and stores AGREE with apply, which writes in the background, so
     * later launches skip the dialog; the jump follows after one second.
     */
    public void onClickAgree(View view) {
        dialog.dismiss();
        SharedPreferences.Editor edit = getSharedPreferences("file", Context.MODE_PRIVATE).edit();
        edit.putBoolean("AGREE", true).apply();
        canJump = true;
        handler.sendEmptyMessageDelayed(0, 1000);
    }

    public void onClickDisagree(View view) {
        // Ends the whole process at once with no agreement stored, so the dialog appears again on
        // the next launch.
        System.exit(0);
    }

    enum ADShowType {
        showUnionAd,
        showAdGo
    }

    ADShowType adShowType = ADShowType.showUnionAd;

    /**
     * Shows R.string.privacy with LinkMovementMethod, so links inside that text respond to taps.
     */
    public void showPrivacy(final String file) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_show, null);
        ((TextView) dialogView.findViewById(R.id.tv_title)).setText(R.string.privacy_title);
        TextView textView = dialogView.findViewById(R.id.tv_content);
        textView.setText(R.string.privacy);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // show() creates and displays the dialog before its content and window size are set.
        dialog = new AlertDialog.Builder(this).show();
        dialog.setContentView(dialogView);
        // size the dialog to 5/6 of the screen
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Integer math on the screen size; e.g. 1080 x 2160 pixels gives 1080*5/6 = 900 wide and
        // 2160*5/6 = 1800 high.
        layoutParams.width = dm.widthPixels * 5 / 6;
        layoutParams.height = dm.heightPixels * 5 / 6;
        dialog.getWindow().setAttributes(layoutParams);
        // Back presses and outside taps cannot close it, so the user must agree or disagree.
        dialog.setCancelable(false);
        // A transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    /**
     * Reads the whole asset as UTF-8 text, closing the stream through try-with-resources, and
     * returns null if opening or closing fails.
     */
    public String initAssets(String assetsName) {
        try (InputStream is = getAssets().open(assetsName)) {
            return getString(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads line by line and appends "\n" after each, so line breaks become "\n" and the result
     * ends with one; e.g. "a\r\nb" gives "a\nb\n", and an empty stream gives "". A read error is
     * printed and the text read so far is returned.
     */
    public static String getString(InputStream is) {
        InputStreamReader isr = null;
        try {
            isr = new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        BufferedReader br = new BufferedReader(isr);
        StringBuffer sb = new StringBuffer("");
        String line = "";
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public void privacyCheck(Activity activity) {
        SharedPreferences preferences = getSharedPreferences("file", Context.MODE_PRIVATE);
        // The key defaults to false, so a first launch shows the dialog.
        if (preferences.getBoolean("AGREE", false)) {

            canJump = true;

            // One-second delay, unless onResume posts an earlier message 0.
            handler.sendEmptyMessageDelayed(0, 1000);
        } else {
            showPrivacy("privacy.txt");
        }
    }
}
