package com.fenroren.tsugunai;

import android.app.Activity;

/**
 * Interstitial ads, loaded, noticed and shown as RewardedAdsService does over the same ad extension
 * fragment members; its OnLoad and OnClose are RewardedAdsService's.
 */
public class InterstitialAdsService extends RewardedAdsService {
    /**
     * Adds nothing of its own; loading and showing are all RewardedAdsService's.
     */
    InterstitialAdsService(Activity activity) {
        super(activity);
    }
}
