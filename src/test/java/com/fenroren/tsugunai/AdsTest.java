package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import java.util.Collections;

import org.junit.Test;

/** Rewarded and interstitial ads, from load to the game's answer. */
public class AdsTest extends AppTestBase {
    /**
     * Each load of a rewarded ad adds one notice. After one show, the count goes from 1 to 2.
     */
    private static int loadedNotices() {
        return Collections.frequency(told(), "setPlatformData(rewarded_ads_loaded, true)");
    }

    /** The ad shows, the game is answered only once it is closed. */
    private static void closeAdThenExpect(String answer) {
        // The call's name before "(", e.g. "respondRewardedAds" from "respondRewardedAds(40,
        // true)".
        String call = answer.substring(0, answer.indexOf('('));
        idle(0);
        AlertDialog ad = latestDialog();
        assertEquals("Ad", title(ad));
        // Nothing is answered while the ad dialog is still open.
        assertNull(told(call));
        press(ad, DialogInterface.BUTTON_POSITIVE);
        assertEquals(answer, told(call));
    }

    @Test
    public void rewardedAdIsShownAnsweredOnCloseAndReloaded() {
        start();
        assertEquals(1, loadedNotices());

        requester().requestRewardedAds(40, true);
        closeAdThenExpect("respondRewardedAds(40, true)");

        assertTrue(GameExtManager.getInstance().getAdExtensionFragment().isRewardPrepared());
        // The reload notice comes only after looper time passes; 1000 ms is enough for the second
        // one.
        idle(1000);
        assertEquals(2, loadedNotices());

        // left for the ad and back before it was watched: no reward from the earlier ad
        requester().requestRewardedAds(44, true);
        idle(0);
        // Leaving and returning with the ad unwatched answers false.
        controller.pause().resume();
        assertEquals("respondRewardedAds(44, false)", told("respondRewardedAds"));
    }

    @Test
    public void interstitialIsAnsweredAfterCloseAndFalseWhenNoneIsReady() {
        start();
        requester().requestInterstitialAds(41, false);
        closeAdThenExpect("respondInterstitialAds(41, true)");

        // While one ad shows, no other is ready.
        requester().requestRewardedAds(42, true);
        requester().requestInterstitialAds(43, false);
        idle(0);
        assertEquals("respondInterstitialAds(43, false)", told("respondInterstitialAds"));
    }

    @Test
    public void adsShowOnTheRecreatedActivity() {
        start();
        activity = controller.recreate().get();
        requester().requestRewardedAds(45, true);
        idle(0);
        // The dialog's base context must be the recreated activity, not the one it replaced.
        assertEquals(activity, ((ContextWrapper) latestDialog().getContext()).getBaseContext());
    }
}
