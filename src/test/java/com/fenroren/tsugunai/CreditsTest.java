/*
 * Drives the credits flow end to end against a local CreditsServer on port 8765 that each test
 * starts and stops. Other players' credits are posted straight to the server, and the player's own
 * purchase is seeded into KeyValueDB before start. Tests that stop the server mid-test assign a
 * new one to the field so stopServer always stops the running instance. Results are read from the
 * game's setPlatformData(credits...) call, CreditService log lines and the popup's widgets.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenroren.credits.CreditsServer;
import com.fenroren.keyvaluedb.KeyValueDB;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Sponsor credits from the server, and the nickname popup posting to it. */
public class CreditsTest extends AppTestBase {
    /**
     * The credits endpoint on the local server; the popup test also reads one order back by
     * appending its id.
     */
    private static final String CREDITS = "http://localhost:8765/games/apartmenteden/credits";
    private CreditsServer server;

    @Before
    public void startServer() throws IOException {
        // A fixed port, so a test that stops and restarts the server reaches the same address.
        server = new CreditsServer(8765);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Posts to the server as another player's app would. */
    private static void credit(String orderId, int tier, String nickname) throws IOException {
        // Plain POST of orderId, tier and nickname; only a 200 answer lets the test go on.
        HttpURLConnection con = (HttpURLConnection) new URL(CREDITS).openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream body = con.getOutputStream()) {
            body.write(String.format("{\"orderId\":\"%s\",\"tier\":%d,\"nickname\":\"%s\"}", orderId, tier, nickname)
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
    }

    /**
     * Stored under the product id with order id my-order, the order the popup test later reads
     * back from the server.
     */
    private static final String GOLD_PURCHASE = "{\"sponsor_gold\":{\"productId\":\"sponsor_gold\","
            + "\"orderId\":\"my-order\",\"receipt\":{\"data\":\"{}\",\"signature\":\"\"}}}";

    /**
     * The last credits call the game was told, or null before any.
     */
    private static String toldCredits() {
        return told("setPlatformData(credits");
    }

    @Test
    public void creditsFetchRetriesAndReachTheGameInSectionOrder() throws Exception {
        // Stopped before start so the app's first credits fetch fails and logs Connection Failed.
        server.stop();
        start();
        await(() -> ShadowLog.getLogsForTag("CreditService").stream().anyMatch(log -> log.msg.startsWith("Connection Failed")));

        server = new CreditsServer(8765);
        credit("o1", 1, "Bea");
        credit("o2", 4, "Pat");
        credit("o3", 3, "Gil");
        // Advances the main looper a minute so the app's retry after the failed fetch is due.
        idle(60000);
        await(() -> toldCredits().contains("Pat"));
        // Sections come out by tier from high to low, whatever order the posts arrived in: Pat (4)
        // platinum, Gil (3) gold, Bea (1) bronze; no name has tier 2, and no tier-2 section
        // appears.
        assertEquals("setPlatformData(credits, {\"sections\":["
                + "{\"header\":\"DEVELOPED BY\",\"headerColor\":\"#ccffcc\",\"body\":[\"Fenroren\"]},"
                + "{\"header\":\"PLATINUM SPONSOR\",\"headerColor\":\"#eeeeee\",\"body\":[\"Pat\"]},"
                + "{\"header\":\"GOLD SPONSOR\",\"headerColor\":\"#ffd700\",\"body\":[\"Gil\"]},"
                + "{\"header\":\"BRONZE SPONSOR\",\"headerColor\":\"#cd7f32\",\"body\":[\"Bea\"]}]})", toldCredits());
    }

    @Test
    public void nicknamePopupPostsWarnsAndCloses() throws Exception {
        // Another player's gold name, so posting Bob later collides.
        credit("other-order", 3, "Bob");
        // a gold purchase as the billing library's restore leaves it
        KeyValueDB.set("purchases", GOLD_PURCHASE);
        start();
        // The private userModel is read by reflection; posting needs the player's credit info,
        // loaded in the background.
        UserModel user = (UserModel) field(runtimeView(), "userModel");
        await(user::isCreditNameLoaded);

        requester().requestCreditPostPopup(50);
        idle(0);
        AlertDialog popup = latestDialog();
        TextView body = popup.findViewById(R.id.bodyTextView);
        TextView input = popup.findViewById(R.id.nicknameInput);
        TextView warning = popup.findViewById(R.id.warningTextView);
        Button post = popup.findViewById(R.id.postButton);
        assertTrue(body.getText().toString().startsWith("Your name appears in the credits as a Gold Sponsor. Up to 24 "));
        // A katakana name is not accepted: the field ends up empty and posting stays disabled.
        input.setText("ボブ");
        assertEquals("", input.getText().toString());
        assertFalse(post.isEnabled());

        input.setText("Bob");
        post.performClick();
        // The server's refusal shows as a warning and the popup stays open.
        await(() -> warning.getText().length() > 0);
        assertEquals("This name is already taken.", warning.getText().toString());

        input.setText("Alice");
        post.performClick();
        await(() -> told("respondCreditPostPopup") != null);
        assertEquals("respondCreditPostPopup(50)", told("respondCreditPostPopup"));
        idle(0);
        assertFalse(popup.isShowing());
        assertTrue(toldCredits(), toldCredits().contains("{\"header\":\"GOLD SPONSOR\",\"headerColor\":\"#ffd700\",\"body\":[\"Alice\",\"Bob\"]}"));
        // Reading the player's order back shows the posted name stored with the purchase's gold
        // tier, 3.
        HttpURLConnection mine = (HttpURLConnection) new URL(CREDITS + "/my-order").openConnection();
        assertEquals("{\"body\": {\"nickname\": \"Alice\", \"tier\": 3}}", new String(mine.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        // With the server down the post fails, the retry warning shows and the popup remains open.
        server.stop();
        requester().requestCreditPostPopup(51);
        idle(0);
        input.setText("Carol");
        post.performClick();
        await(() -> warning.getText().length() > 0);
        assertEquals("The name could not be sent. Please try again later.", warning.getText().toString());
        assertTrue(popup.isShowing());
        server = new CreditsServer(8765);
    }

    @Test
    public void popupOpenedBeforeTheInfoLoadsTurnsToInputWhenItArrives() throws Exception {
        server.stop();
        KeyValueDB.set("purchases", GOLD_PURCHASE);
        start();
        await(() -> ShadowLog.getLogsForTag("CreditService").stream().anyMatch(log -> log.msg.startsWith("Connection Failed")));
        server = new CreditsServer(8765);
        credit("my-order", 3, "Ann");

        // Opened while the info has not loaded yet; the form only becomes visible, and the loading
        // view goes, once the retried fetch succeeds.
        requester().requestCreditPostPopup(52);
        idle(0);
        AlertDialog popup = latestDialog();
        View form = popup.findViewById(R.id.formView);
        await(() -> form.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, popup.findViewById(R.id.loadingView).getVisibility());
    }

    @Test
    public void firstNameOfAnEmptyTierReachesTheCredits() throws Exception {
        KeyValueDB.set("purchases", GOLD_PURCHASE);
        start();
        // the info, then the credits with every tier empty
        await(() -> ShadowLog.getLogsForTag("CreditService").stream().filter(log -> log.msg.equals("[Success] fetch()")).count() == 2);

        // Gold has no names yet, so a gold section appears with the new name alone.
        requester().requestCreditPostPopup(53);
        idle(0);
        ((TextView) latestDialog().findViewById(R.id.nicknameInput)).setText("Alice");
        latestDialog().findViewById(R.id.postButton).performClick();
        await(() -> told("respondCreditPostPopup") != null);
        assertTrue(toldCredits(), toldCredits().contains("{\"header\":\"GOLD SPONSOR\",\"headerColor\":\"#ffd700\",\"body\":[\"Alice\"]}"));
    }
}
