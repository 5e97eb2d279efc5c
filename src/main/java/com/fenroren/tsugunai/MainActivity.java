/*
 * Hosts the game screen. onCreate gives the Go bridge its context, binds and initializes the
 * extension manager, builds the activity, purchase and content helpers, and shows a privacy popup
 * whose deny button quits the app. Each lifecycle callback then forwards to those helpers and to
 * the extension manager's channel fragment. The back key is intercepted, so the game is left only
 * when a press follows an earlier warned press within two seconds.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.moogle.gameworks_payment_java.Elysium;
import com.moogle.gameworks_payment_java.privacy.IPrivacyDialogEventListener;
import com.moogle.gameworks_payment_java.privacy.PrivacyPolicyPopup;
import com.moogle.gwjniutils.gwcoreutils.apk.GWApkUtils;

import go.Seq;

public class MainActivity extends Activity {
    private final String TenjinAPIKey = "YOUR_TENJIN_API_KEY";
    private IAPManager iapManager;
    private ContentView contentView;
    private ActivityManager activityManager;
    /**
     * Time of the last back press that showed the exit toast. Starting at 0 means the first press
     * always shows it, since the current time is far past 2000 ms.
     */
    private long mExitTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so the Go bridge has a context before any helper below is built.
        Seq.setContext(getApplicationContext());
        GameExtManager.bindActivity(this);
        // Binding comes before initialize. Both must run before the lifecycle callbacks below
        // fetch the channel fragment from this instance.
        GameExtManager.getInstance().initialize();

        activityManager = new ActivityManager(this, TenjinAPIKey);
        iapManager = new IAPManager(this);
        contentView = new ContentView(this, activityManager, iapManager);
        setContentView(contentView);
        startPrivacyOnStartup();
    }
    private void startPrivacyOnStartup()
    {
        PrivacyPolicyPopup privacyPolicyPopup = new PrivacyPolicyPopup(this);
        privacyPolicyPopup.setTitle("个人信息保护政策");
        privacyPolicyPopup.seDenyButtonText("拒绝");
        privacyPolicyPopup.setEventListener(new IPrivacyDialogEventListener() {
            @Override
            public void onDeny(){
                // Refusing the policy ends the application. Accepting leaves the game running with
                // nothing more to do.
                GWApkUtils.execApplicationQuit();
            }
            @Override
            public void onConfirm(){
                //同意，不处理
            }
        });
        privacyPolicyPopup.show();
    }
    private void startPrivacy(boolean onlyDetail)
    {
        PrivacyPolicyPopup privacyPolicyPopup = new PrivacyPolicyPopup(this);
        privacyPolicyPopup.setTitle("个人信息保护政策");
        privacyPolicyPopup.seDenyButtonText("拒绝");
        privacyPolicyPopup.setEventListener(new IPrivacyDialogEventListener() {
            @Override
            public void onDeny(){
                GWApkUtils.execApplicationQuit();
            }
            @Override
            public void onConfirm(){
                //同意，不处理
            }
        });
        privacyPolicyPopup.show(true);
    }

    private void ForceExit(int keyCode,KeyEvent event) {
        // More than 2000 ms since the last warning shows the toast and restarts the window.
        // Example: presses at 10000 ms and 11500 ms differ by 1500, so the second is passed on. A
        // third press at 14000 ms is 4000 ms after the stored time and warns again.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(getApplicationContext(), "再按一次退出键离开游戏", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            Elysium.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a held key counts, so auto-repeat cannot supply the second
        // press. Returning true keeps the default back handling from finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            ForceExit(keyCode, event);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityManager.resume();
        // The cast needs the manifest's application class to be MainApplication, or it throws
        // ClassCastException.
        MainApplication mainApplication = (MainApplication) getApplicationContext();
        mainApplication.Resume();
        contentView.onResume();
        GameExtManager.getInstance().getChannelExtensionFragment().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApplication mainApplication = (MainApplication) getApplicationContext();
        mainApplication.Pause();
        contentView.onPause();
        GameExtManager.getInstance().getChannelExtensionFragment().onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        contentView.onStart();
        GameExtManager.getInstance().getChannelExtensionFragment().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameExtManager.getInstance().getChannelExtensionFragment().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        iapManager.destroy();
        GameExtManager.getInstance().getChannelExtensionFragment().onDestory();
    }
}
