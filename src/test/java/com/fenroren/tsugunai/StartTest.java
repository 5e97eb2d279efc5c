package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Start, privacy popup, Back key, lifecycle, launch from a notification. */
public class StartTest extends AppTestBase {
    @Test
    public void startShowsPrivacyPopupStartsRuntimeAndInitializesServices() {
        start();

        AlertDialog privacy = latestDialog();
        assertTrue(privacy.isShowing());
        assertEquals("个人信息保护政策", title(privacy));
        assertEquals("拒绝", privacy.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        String start = told("start(");
        assertTrue(start, start.contains("[], [\"iap\",\"sponsor_credits\"], {\"lang\":\"en-US\",\"news_url\":\"https:\\/\\/example.com\\/news\",\"privacy_policy_url\":\"https:\\/\\/example.com\\/privacy\"}"));
        // initService: the credits, the news popup and the banner below the game
        assertEquals("setPlatformData(credits, {\"sections\":[{\"header\":\"DEVELOPED BY\",\"headerColor\":\"#ccffcc\",\"body\":[\"Fenroren\"]}]})", told("setPlatformData(credits"));
        assertEquals("showNewsPopupIfNeeded(null, true)", told("showNewsPopupIfNeeded"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        TextView banner = (TextView) content.getChildAt(1);
        assertEquals("Ad", banner.getText());
        assertEquals(150, banner.getHeight());
        assertEquals(content.getHeight() - 150, runtimeView().getHeight());
    }

    @Test
    public void runtimeViewIsLaidOutAgainOnResizeAndWhenItAsks() {
        start();
        contentView().layout(0, 0, 300, 400);
        assertEquals(250, runtimeView().getHeight());
        runtimeView().requestLayout();
        idle(100);
        assertFalse(runtimeView().isLayoutRequested());
    }

    @Test
    public void privacyConfirmKeepsTheAppAndDenyQuits() throws Exception {
        start();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        restart();
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void secondBackWithinTwoSecondsExits() throws Exception {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出键离开游戏", ShadowToast.getTextOfLatestToast());
        Thread.sleep(2100); // the window is measured in wall-clock time
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void lifecycleSuspendsResumesAsksForNewsAndEndsBilling() throws Exception {
        start();

        controller.pause();
        assertEquals("suspendGame()", told("suspendGame"));
        controller.stop().start().resume();
        assertEquals("resumeGame()", told().get(told().size() - 1));
        assertEquals("showNewsPopupIfNeeded(, false)", told("showNewsPopupIfNeeded"));

        BillingClient billing = (BillingClient) field(field(activity, "iapManager"), "billingClient");
        controller.pause().stop().destroy();
        assertEquals(BillingClient.ConnectionState.CLOSED, billing.getConnectionState());
    }

    @Test
    public void notificationGameKeyReachesNewsCall() {
        start(new Intent().putExtra("gameKey", "othergame"));
        assertEquals("showNewsPopupIfNeeded(othergame, true)", told("showNewsPopupIfNeeded"));
    }
}
