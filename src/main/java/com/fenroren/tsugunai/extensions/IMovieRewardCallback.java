package com.fenroren.tsugunai.extensions;

/**
 * AdExtensionFragment.showVideoAd answers each show through one of these.
 */
public interface IMovieRewardCallback {
    /** The video was watched and closed. */
    void onShowSuccess();

    /** No video was ready to show. */
    void onShowFail();
}
