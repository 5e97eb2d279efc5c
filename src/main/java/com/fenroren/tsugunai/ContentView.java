/*
 * Root layout that builds the app's models and services from one ActivityManager and IAP manager.
 * It adds the runtime view as its child and forwards lifecycle and back-key events to it. The
 * saved language is applied to the localization model before the services and runtime view are
 * created. The purchase callback is registered after they exist. A purchase update sets a layout
 * flag and posts requestLayout to the main thread. The next layout then gives the runtime view the
 * full area, or leaves room at the bottom when banner ads are not removed.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.RelativeLayout;

public class ContentView extends RelativeLayout {

    private BannerView bannerView;
    private RuntimeView runtimeView;

    private ShopService shopService;
    private ConfigModel configModel;

    private Activity activity;
    private boolean needLayoutUpdate;

    public ContentView(Activity activity, ActivityManager amp, IAPManager iap) {
        super(activity);

        this.activity = activity;
        this.needLayoutUpdate = true;

        ConfigModel configModel = new ConfigModel(amp);
        LocalizeModel localizeModel = new LocalizeModel(amp);
        UserModel userModel = new UserModel(amp);

        String savedLanguage = userModel.getLanguage();
        // An empty saved language keeps the localization model's default.
        if (savedLanguage.isEmpty() == false) { localizeModel.setLanguage(savedLanguage); }

        ShopService shopService = new ShopService(amp, iap, configModel, userModel);
        CreditService creditService = new CreditService(configModel, userModel, shopService);
        RuntimeView runtimeView = new RuntimeView(activity, configModel, localizeModel, userModel, creditService, shopService);
        this.runtimeView = runtimeView;
        this.addView(runtimeView);

        // updateUserPurchases posts its layout request to the main looper, so this callback can
        // fire from any thread.
        userModel.setOnPurchaseUpdate(new UserModel.OnPurchaseUpdate() {
            @Override
            public void invoke() {
                updateUserPurchases();
            }
        });

        this.configModel = configModel;
        this.shopService = shopService;

        Log.w("Notification", "Check Intent Extras");
        Bundle extras = this.activity.getIntent().getExtras();
        if (extras != null) {
            // The launch intent's gameKey extra is passed to notifyNews. If the extras lack it,
            // the empty default is passed instead.
            String value = extras.getString("gameKey", "");
            Log.w("Notification", "Game Key is " + value);
            userModel.notifyNews(value);
        }
    }

    public void updateUserPurchases() {
        // Set before posting, so the posted layout pass sees the flag and runs updateLayout.
        this.needLayoutUpdate = true;
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                ContentView.this.requestLayout();
            }
        });
    }

    public void pressBackKey() {
        runtimeView.pressBackKey();
    }

    public void onStart() {
        runtimeView.onStart();
    }

    public void onResume() {
        if (bannerView != null) bannerView.onResume();
        runtimeView.resumeGame();
    }

    public void onPause() {
        if (bannerView != null) bannerView.onPause();
        runtimeView.suspendGame();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout is recomputed when flagged, i.e. at first layout and after purchase updates, and
        // when the size changes; otherwise the runtime view is laid out again in place.
        if (this.needLayoutUpdate || changed) {
            this.updateLayout(left, top, right, bottom);
            this.needLayoutUpdate = false;
        } else {
            this.runtimeView.layout(runtimeView.getLeft(), runtimeView.getTop(), runtimeView.getRight(), runtimeView.getBottom());
        }
    }

    private boolean isTablet(int width, int height) {
        return ((float) height / width) <= 1.5;
    }

    private void updateLayout(int left, int top, int right, int bottom) // set bottom for bannerview
    {
        // Any existing banner view is removed and destroyed before the runtime view is placed.
        boolean buyBannerAd = shopService.isBannerAdsRemoved();

        boolean shoudDestoryBanner = bannerView != null;

        if (shoudDestoryBanner) {
            this.removeView(this.bannerView);
            this.bannerView.destroy();
            this.bannerView = null;
        }

        if (buyBannerAd) { // banner ad removed
            this.runtimeView.layout(left, top, right, bottom);
        } else { // set bottom for bannerview
            // Leaves 150 pixels below the runtime view; for example, a 1080x1920 layout places it
            // from 0,0 to 1080,1770.
            this.runtimeView.layout(0, 0, right, bottom - 150);
        }
    }

    private int getAdSize() {
        Display display = this.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return (int) (outMetrics.widthPixels / outMetrics.density);
    }
}
