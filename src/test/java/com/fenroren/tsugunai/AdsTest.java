package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Collections;

import org.junit.Test;

/** Job 12: rewarded and interstitial ads, from load to the game's answer. */
public class AdsTest extends AppTestBase {
    private static int loadedNotices() {
        return Collections.frequency(told(), "setPlatformData(rewarded_ads_loaded, true)");
    }

    @Test
    public void rewardedAdIsShownAnsweredOnCloseAndReloaded() {
        start();
        assertEquals(1, loadedNotices());

        requester().requestRewardedAds(40, true);
        idle(0);
        AlertDialog ad = latestDialog();
        assertEquals("Ad", title(ad));
        assertNull(told("respondRewardedAds"));
        press(ad, DialogInterface.BUTTON_POSITIVE);
        assertEquals("respondRewardedAds(40, true)", told("respondRewardedAds"));

        assertTrue(GameExtManager.getInstance().getAdExtensionFragment().isRewardPrepared());
        idle(1000);
        assertEquals(2, loadedNotices());
    }

    @Test
    public void interstitialIsAnsweredAfterCloseAndFalseWhenNoneIsReady() {
        start();
        requester().requestInterstitialAds(41, false);
        idle(0);
        AlertDialog ad = latestDialog();
        assertEquals("Ad", title(ad));
        assertNull(told("respondInterstitialAds"));
        press(ad, DialogInterface.BUTTON_POSITIVE);
        assertEquals("respondInterstitialAds(41, true)", told("respondInterstitialAds"));

        // While one ad shows, no other is ready.
        requester().requestRewardedAds(42, true);
        requester().requestInterstitialAds(43, false);
        idle(0);
        assertEquals("respondInterstitialAds(43, false)", told("respondInterstitialAds"));
    }
}
