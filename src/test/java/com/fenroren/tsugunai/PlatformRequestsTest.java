/*
 * Calls each platform request on RequesterImpl directly and checks the intents started, the files
 * written, the vibrator pattern and the responses the game was told. Many requests answer only
 * when the activity resumes, so returnToApp stands for the user coming back. Saves are checked
 * across restart, which starts a new process that keeps what KeyValueDB holds. GameExtManager's
 * dialogs and URL fetches run against a local CreditsServer.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;

import com.fenroren.credits.CreditsServer;
import com.fenroren.runtime.mobile.LocalStorage;
import com.fenroren.tsugunai.extensions.INetworkFetchCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** The runtime's platform requests, as it sends them to RequesterImpl. */
public class PlatformRequestsTest extends AppTestBase {
    /**
     * Pops the next intent the activity started, or null if there is none.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Pause then resume, as when the user comes back from another app; pending requests are
     * answered on resume.
     */
    private void returnToApp() {
        controller.pause().resume();
    }

    @Test
    public void openUrlIsAnsweredWhenTheUserReturns() {
        start();
        requester().requestOpenURL(5, "https://example.com/page");

        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());
        // Not answered until the user returns.
        assertNull(told("respondOpenURL"));
        returnToApp();
        assertEquals("respondOpenURL(5)", told("respondOpenURL"));
    }

    @Test
    public void openAppUsesSchemeOnlyWhenSomethingHandlesIt() {
        start();
        // No app handles the Twitter scheme here, so the web profile opens.
        requester().requestOpenApp(6, "twitter", "someone");
        assertEquals("https://www.twitter.com/someone", nextStarted().getDataString());
        returnToApp();
        assertEquals("respondOpenApp(6)", told("respondOpenApp"));

        ResolveInfo weiboApp = new ResolveInfo();
        weiboApp.activityInfo = new ActivityInfo();
        weiboApp.activityInfo.packageName = "com.sina.weibo";
        weiboApp.activityInfo.name = "UserActivity";
        // Registers an app that handles the Weibo scheme, so the scheme intent is used instead of
        // the web.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("sinaweibo://userinfo?uid=42")), weiboApp);
        requester().requestOpenApp(7, "weibo", "42");
        assertEquals("sinaweibo://userinfo?uid=42", nextStarted().getDataString());

        // a platform it does not know is answered at once
        requester().requestOpenApp(8, "line", "x");
        assertEquals("respondOpenApp(8)", told("respondOpenApp"));
    }

    @Test
    public void openStoreOpensTheMarketAndBadJsonIsAnsweredAtOnce() {
        start();
        requester().requestOpenStore(9, "{\"androidId\":\"com.other.app\"}".getBytes());
        assertEquals("market://details?id=com.other.app", nextStarted().getDataString());
        assertNull(told("respondOpenStore"));

        // Bytes that are not JSON start nothing and are answered at once.
        requester().requestOpenStore(10, "com.other.app".getBytes());
        assertNull(nextStarted());
        assertEquals("respondOpenStore(10)", told("respondOpenStore"));
    }

    @Test
    public void reviewIsAnsweredAsReview() {
        start();
        requester().requestOpenReview(11);
        // Opens the store page for this app and answers as a review, never as an open URL.
        assertEquals("market://details?id=com.pujiadev.apartmenteden.meta", nextStarted().getDataString());
        returnToApp();
        assertEquals("respondOpenReview(11)", told("respondOpenReview"));
        assertNull(told("respondOpenURL"));
    }

    @Test
    public void vibrationIsWeakOrStrong() {
        start();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        requester().requestVibration("weak");
        // Pattern pairs: 0 ms wait, then 25 ms vibration for weak and 50 ms for strong.
        assertArrayEquals(new long[] { 0, 25 }, shadowOf(vibrator).getPattern());
        requester().requestVibration("strong");
        assertArrayEquals(new long[] { 0, 50 }, shadowOf(vibrator).getPattern());
        // a type it does not know leaves the vibrator alone
        requester().requestVibration("medium");
        assertArrayEquals(new long[] { 0, 50 }, shadowOf(vibrator).getPattern());
    }

    @Test
    public void savesComeBackAtTheNextStartAndNullDeletes() throws Exception {
        start();
        requester().requestSaveProgress(12, "level=3".getBytes());
        requester().requestSavePermanent(13, "coins=9".getBytes());
        assertEquals("respondSaveProgress(12)", told("respondSaveProgress"));
        assertEquals("respondSavePermanent(13)", told("respondSavePermanent"));
        // LocalStorageImpl keeps its values apart from the progress and permanent saves, and they
        // too survive a restart.
        LocalStorage storage = runtimeView().new LocalStorageImpl();
        storage.set("volume", "0.5".getBytes());

        restart();
        // Both saves are passed to the game's start call; after saving progress as null, progress
        // is null while the permanent save remains.
        assertTrue(told("start("), told("start(").contains(", null, level=3, coins=9, [], "));
        assertEquals("0.5", new String(runtimeView().new LocalStorageImpl().get("volume")));
        requester().requestSaveProgress(14, null);
        assertEquals("respondSaveProgress(14)", told("respondSaveProgress"));

        restart();
        assertTrue(told("start("), told("start(").contains(", null, null, coins=9, [], "));
    }

    @Test
    public void shareSendsTheImageThroughTheFileProviderOrTextOnly() throws Exception {
        start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1280x720 image comes out at 640x360, half in each dimension, in the cache's images
        // folder behind the FileProvider URI.
        Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        requester().requestShareImage(15, "Title", "Body", png.toByteArray());

        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("Body", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pujiadev.apartmenteden.meta.fileprovider/images/image.png", image.toString());
        Bitmap shared = BitmapFactory.decodeFile(new File(activity.getCacheDir(), "images/image.png").getPath());
        assertEquals(640, shared.getWidth());
        assertEquals(360, shared.getHeight());
        assertEquals("respondShareImage(15)", told("respondShareImage"));

        // With no image only text is shared, still through a chooser, and still answered.
        requester().requestShareImage(16, "Title", "Body", null);
        Intent text = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("respondShareImage(16)", told("respondShareImage"));
    }

    @Test
    public void terminateEndsTheProcessAndShopOpenShowsItsDialog() {
        start();
        // The shop_open analytics event is the one that opens a dialog.
        requester().requestSendAnalytics("shop_open", "");
        idle(0);
        assertEquals("This is a title test", title(latestDialog()));

        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        requester().requestTerminateGame();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void gameExtManagerShowsAlertsAndFetchesUrls() throws Exception {
        start();
        GameExtManager.getInstance().showAlertDialog("Notice", "Details");
        AlertDialog alert = latestDialog();
        assertEquals("Notice", title(alert));
        press(alert, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(alert.isShowing());

        CreditsServer server = new CreditsServer(8765);
        try {
            // A 404 is reported as code network_err with the status as result; a reachable unknown
            // order answers success with an empty nickname and tier 0.
            HashMap<String, String> missing = fetch("http://localhost:8765/nothing");
            assertEquals("network_err", missing.get("code"));
            assertEquals("404", missing.get("result"));
            HashMap<String, String> found = fetch("http://localhost:8765/games/g/credits/unknown");
            assertEquals("success", found.get("code"));
            assertEquals("{\"body\": {\"nickname\": \"\", \"tier\": 0}}", found.get("result"));
        } finally {
            server.stop();
        }
        // With the server stopped the fetch cannot connect, and the result is unknown.
        assertEquals("unknown", fetch("http://localhost:8765/games/g/credits").get("result"));
    }

    /**
     * Either callback stores the response; the AtomicReference makes a value set on another thread
     * visible, and await runs the main looper until one arrives.
     */
    private static HashMap<String, String> fetch(String url) throws InterruptedException {
        AtomicReference<HashMap<String, String>> answer = new AtomicReference<>();
        GameExtManager.getUrlRequest(url, new INetworkFetchCallback() {
            @Override
            public void OnSuccess(HashMap<String, String> response) {
                answer.set(response);
            }

            @Override
            public void OnFail(HashMap<String, String> response) {
                answer.set(response);
            }
        });
        await(() -> answer.get() != null);
        return answer.get();
    }
}
