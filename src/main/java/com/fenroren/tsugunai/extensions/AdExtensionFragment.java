package com.fenroren.tsugunai.extensions;

import com.moogle.gameworks_adsdk.AdService;

/**
 * The ad extension: rewarded videos and the banner, shown through the channel's ad service.
 */
public class AdExtensionFragment extends ExtensionFragment {
    private AdService adService;

    @Override
    public void initialize() {
        super.initialize();
        // adService exists only after initialize, so every other method needs initialize called
        // first.
        adService = new AdService(activity);
    }

    public void loadAd() {
        adService.loadVideo();
    }

    public boolean isRewardPrepared() {
        return adService.isVideoLoaded();
    }

    /**
     * Reports onShowSuccess once the video was watched and closed, onShowFail at once when none
     * was ready.
     */
    public void showVideoAd(final IMovieRewardCallback callback) {
        // Checked before showing, so the caller gets an answer even when no video loaded.
        if (!adService.isVideoLoaded()) {
            callback.onShowFail();
            return;
        }
        // The Runnable runs only once the video closes, so onShowSuccess comes later, not from
        // this call.
        adService.showVideo(new Runnable() {
            @Override
            public void run() {
                callback.onShowSuccess();
            }
        });
    }

    public void showBannerAd() {
        adService.showBanner();
    }
}
