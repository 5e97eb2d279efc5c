package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.fenroren.keyvaluedb.KeyValueDB;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Prices, purchase, restore and ads removal. */
public class PurchasesTest extends AppTestBase {
    /** Turns the project's own mock purchases on, in this test's config only. */
    private void mockIap() throws Exception {
        ((ConfigModel) field(contentView(), "configModel")).data().getJSONArray("tags").put("mock_iap");
    }

    private AlertDialog awaitAlert(String title) throws InterruptedException {
        await(() -> latestDialog().isShowing() && title.equals(title(latestDialog())));
        return latestDialog();
    }

    @Test
    public void withoutPlayStorePurchaseAndRestoreEndUnpaid() throws Exception {
        start();
        requester().requestPurchase(20, "remove_ads");
        AlertDialog alert = awaitAlert("Connection error");
        assertNull(told("respondPurchase"));
        press(alert, DialogInterface.BUTTON_POSITIVE);
        assertEquals("respondPurchase(20, false, null)", told("respondPurchase"));

        requester().requestRestorePurchases(21);
        press(awaitAlert("Restore failed"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("respondRestorePurchases(21, false, null)", told("respondRestorePurchases"));
        assertNull(KeyValueDB.get("purchases", null));
        assertEquals(contentView().getHeight() - 150, runtimeView().getHeight());
    }

    @Test
    public void mockPurchaseOfAdsRemovalDropsBannerSpaceAndInterstitials() throws Exception {
        start();
        mockIap();
        idle(60000); // the failed price sync is tried again, now with the mock prices
        assertTrue(told("setPlatformData(prices"), told("setPlatformData(prices").contains("\"remove_ads\":\"$2.99\""));

        requester().requestPurchase(22, "remove_ads");
        assertEquals("respondPurchase(22, true, [\"remove_ads\"])", told("respondPurchase"));
        assertTrue(KeyValueDB.get("purchases", null).contains("remove_ads"));
        idle(0);
        assertEquals(contentView().getHeight(), runtimeView().getHeight());

        requester().requestInterstitialAds(23, false);
        idle(0);
        assertEquals("respondInterstitialAds(23, true)", told("respondInterstitialAds"));

        requester().requestRestorePurchases(24);
        AlertDialog restored = awaitAlert("Restored");
        assertNull(told("respondRestorePurchases"));
        press(restored, DialogInterface.BUTTON_POSITIVE);
        assertEquals("respondRestorePurchases(24, true, [\"remove_ads\"])", told("respondRestorePurchases"));
    }

    @Test
    public void billingCodesMapToErrorsAndPendingPromisesSettleOnce() {
        List<String> settled = new ArrayList<>();
        Promise promise = new Promise(
                new ResolveCallback() {
                    @Override
                    public void invoke(Object value) {
                        settled.add("resolved " + value);
                    }
                },
                new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Object error) {
                        settled.add(code + ": " + message);
                    }
                });
        BillingUtils billing = BillingUtils.getInstance();
        billing.rejectPromiseWithBillingError(promise, 1);
        billing.rejectPromiseWithBillingError(promise, 7);
        billing.rejectPromiseWithBillingError(promise, 3);
        billing.rejectPromiseWithBillingError(promise, 42);
        assertEquals("E_USER_CANCELLED: Payment is Cancelled.", settled.get(0));
        assertEquals("E_ALREADY_OWNED: You already own this item.", settled.get(1));
        assertTrue(settled.get(2).startsWith("E_SERVICE_ERROR: Billing is unavailable."));
        assertEquals("E_UNKNOWN: Purchase failed with code: 42(null)", settled.get(3));

        settled.clear();
        billing.addPromiseForKey("buy", promise);
        billing.addPromiseForKey("buy", promise);
        billing.resolvePromisesForKey("buy", "done");
        billing.rejectPromisesWithBillingError("buy", 1);
        assertEquals(List.of("resolved done", "resolved done"), settled);
    }
}
