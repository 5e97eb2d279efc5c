/*
 * Wraps the extension manager's ad fragment as a rewarded-ad source with load and close listeners.
 * A repeating poll calls onLoad once for each prepared ad, and loadAd re-arms it. show plays the
 * video, then on success or failure starts loading the next ad and reports through onClose whether
 * the reward was earned. isRewarded keeps that answer until the next show. Both listeners are
 * called without null checks, so they must be set before they can fire.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.fenroren.tsugunai.extensions.IMovieRewardCallback;

public class RewardedAdsService {
    private OnLoad onLoad;
    private OnClose onClose;
    private boolean isLoaded;
    private boolean rewarded;

    RewardedAdsService(Activity activity) {
        // The no-argument Handler uses the constructing thread's looper. The poll reposts itself
        // and is never removed.
        final Handler handler = new Handler();
        // Polls every second until a rewarded ad is ready
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isLoaded &&
                        GameExtManager
                                .getInstance()
                                .getAdExtensionFragment()
                                .isRewardPrepared()
                ) {
                    onLoad.invoke();
                    isLoaded = true;
                    Log.w("rewardedAds", "loaded");
                }

                // Reposting every 1000 ms keeps the poll alive even after an ad has been reported.
                handler.postDelayed(this, 1000);
            }
        });
    }

    public void setAdUnitId(String value) {
    }

    public void loadAd() {
        GameExtManager
                .getInstance()
                .getAdExtensionFragment()
                .loadAd();
        // Clearing isLoaded lets the poll report the next prepared ad through onLoad.
        isLoaded = false;
    }

    public void show() {
        Log.w("rewardedAds", "show");
        rewarded = false;

        GameExtManager
                .getInstance()
                .getAdExtensionFragment()
                .showVideoAd(
                        new IMovieRewardCallback() {
                            @Override
                            public void onShowSuccess() {
                                Log.w("rewardedAds", "show success");

                                // Cleared again when the next ad shows.
                                rewarded = true;

                                // The next load is requested before the listener runs, so the poll
                                // can announce the new ad later.
                                loadAd();
                                onClose.invoke(true);
                            }

                            @Override
                            public void onShowFail() {
                                Log.e("rewardedAds", "show fail");

                                loadAd();
                                onClose.invoke(false);
                            }
                        });
    }

    public boolean isRewarded() {
        return rewarded;
    }

    public void setOnLoaded(OnLoad onLoad) {
        this.onLoad = onLoad;
    }

    public void setOnClose(OnClose onClose) {
        this.onClose = onClose;
    }

    public interface OnLoad {
        void invoke();
    }

    public interface OnClose {
        void invoke(boolean rewarded);
    }
}
