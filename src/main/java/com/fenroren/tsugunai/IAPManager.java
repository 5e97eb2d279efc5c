/*
 * Sells one-time products through the Play Billing client and settles each request through a
 * Promise. Every public operation is wrapped in withConnection, which runs it at once when the
 * client is ready and otherwise after a successful connect, rejecting only that call's promise
 * when setup fails. getItems fills the skuDetails map that buyItem needs, so a product must be
 * listed before it can be bought. A purchase's promise is parked in BillingUtils under one shared
 * key and settled later by onPurchasesUpdated, the client's purchase listener.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app purchases over the Play Billing library. Every call connects first when the client is not
 * connected; failures reach the promise as BillingUtils' error codes.
 */
public class IAPManager implements PurchasesUpdatedListener {
    private static final String TAG = "IAPManager";
    private static final String PROMISE_BUY_ITEM = "PROMISE_BUY_ITEM";
    private static final int OK = BillingClient.BillingResponseCode.OK;

    private Activity activity;
    private BillingClient billingClient;
    /**
     * Shared singleton that holds pending promises by key and turns billing response codes into
     * the error codes promises are rejected with.
     */
    private BillingUtils billingUtils = BillingUtils.getInstance();
    /**
     * The details getItems found, kept by product id for buyItem and ShopService's purchase event.
     */
    private HashMap<String, SkuDetails> skuDetails = new HashMap<>();

    public IAPManager(Activity activity) {
        this.activity = activity;
        // setListener(this) routes every purchase result, including ones the store pushes outside
        // a buyItem call, to onPurchasesUpdated.
        this.billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
    }

    /**
     * When the client is ready the task runs synchronously on the caller's thread; otherwise it
     * runs later inside the setup callback, and a failed setup rejects just this promise and never
     * runs the task.
     */
    private void withConnection(final Promise promise, final Runnable task) {
        if (billingClient.isReady()) {
            task.run();
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == OK) {
                    task.run();
                } else {
                    Log.w(TAG, "Billing setup failed: " + result.getDebugMessage());
                    billingUtils.rejectPromiseWithBillingError(promise, result.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next call connects again.
                Log.w(TAG, "Billing service disconnected");
            }
        });
    }

    /**
     * Resolves a JSONArray of {productId, localizedPrice}.
     */
    public void getItems(final String[] productIds, final Promise promise) {
        withConnection(promise, new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList(productIds))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                // Queried as INAPP only, so subscription ids come back absent rather than as an
                // error.
                billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> detailsList) {
                        if (result.getResponseCode() != OK) {
                            billingUtils.rejectPromiseWithBillingError(promise, result.getResponseCode());
                            return;
                        }
                        JSONArray items = new JSONArray();
                        try {
                            // Each returned detail overwrites any cached entry for the same id;
                            // ids the store does not know are missing from both the map and the
                            // result. Example: getItems(["a","b"]) with only "a" on sale resolves
                            // a one-element array and caches only "a".
                            for (SkuDetails details : detailsList) {
                                skuDetails.put(details.getSku(), details);
                                JSONObject item = new JSONObject();
                                item.put("productId", details.getSku());
                                item.put("localizedPrice", details.getPrice());
                                items.put(item);
                            }
                        } catch (JSONException e) {
                            promise.reject(BillingUtils.E_BILLING_RESPONSE_JSON_PARSE_ERROR, e.getMessage(), e);
                            return;
                        }
                        promise.resolve(items);
                    }
                });
            }
        });
    }

    /**
     * Null for any id that no successful getItems call returned.
     */
    public SkuDetails getSkuDetails(String productId) {
        return skuDetails.get(productId);
    }

    /**
     * Resolves the owned purchases as a JSONArray in the shape of purchaseToJSON.
     */
    public void getAvailableItems(final Promise promise) {
        withConnection(promise, new Runnable() {
            @Override
            public void run() {
                // Owned INAPP purchases; each is converted by purchaseToJSON, and one conversion
                // failure rejects the whole list.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases) {
                        if (result.getResponseCode() != OK) {
                            billingUtils.rejectPromiseWithBillingError(promise, result.getResponseCode());
                            return;
                        }
                        JSONArray items = new JSONArray();
                        try {
                            for (Purchase purchase : purchases) {
                                items.put(purchaseToJSON(purchase));
                            }
                        } catch (JSONException e) {
                            promise.reject(BillingUtils.E_BILLING_RESPONSE_JSON_PARSE_ERROR, e.getMessage(), e);
                            return;
                        }
                        promise.resolve(items);
                    }
                });
            }
        });
    }

    /**
     * Launches the billing flow for a product that getItems found; onPurchasesUpdated settles the
     * promise.
     */
    public void buyItem(final String productId, final Promise promise) {
        withConnection(promise, new Runnable() {
            @Override
            public void run() {
                // Lookup in the cache that getItems fills; a product never listed is rejected as
                // ITEM_UNAVAILABLE before any flow is launched.
                SkuDetails details = skuDetails.get(productId);
                if (details == null) {
                    billingUtils.rejectPromiseWithBillingError(promise, BillingClient.BillingResponseCode.ITEM_UNAVAILABLE);
                    return;
                }
                // Parked before launching so onPurchasesUpdated can find it; if the launch itself
                // is refused, every promise under the key is rejected with the launch's code, not
                // just this one.
                billingUtils.addPromiseForKey(PROMISE_BUY_ITEM, promise);
                BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).build();
                BillingResult result = billingClient.launchBillingFlow(activity, params);
                if (result.getResponseCode() != OK) {
                    billingUtils.rejectPromisesWithBillingError(PROMISE_BUY_ITEM, result.getResponseCode());
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // A non-OK code, such as the user cancelling, or a null list rejects every pending buy
        // promise with that code.
        if (result.getResponseCode() != OK || purchases == null) {
            billingUtils.rejectPromisesWithBillingError(PROMISE_BUY_ITEM, result.getResponseCode());
            return;
        }
        // Each purchase is handed to the key's promises as a single JSON object, not wrapped in an
        // array.
        for (Purchase purchase : purchases) {
            try {
                billingUtils.resolvePromisesForKey(PROMISE_BUY_ITEM, purchaseToJSON(purchase));
            } catch (JSONException e) {
                billingUtils.rejectPromisesForKey(PROMISE_BUY_ITEM, BillingUtils.E_BILLING_RESPONSE_JSON_PARSE_ERROR, e.getMessage(), e);
            }
        }
    }

    /**
     * The developer payload is no longer taken by the billing library.
     */
    public void acknowledgePurchase(final String purchaseToken, String developerPayload, final Promise promise) {
        // Resolves true once the store accepts the token; developerPayload is not passed on.
        withConnection(promise, new Runnable() {
            @Override
            public void run() {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult result) {
                        if (result.getResponseCode() != OK) {
                            billingUtils.rejectPromiseWithBillingError(promise, result.getResponseCode());
                            return;
                        }
                        promise.resolve(true);
                    }
                });
            }
        });
    }

    public void destroy() {
        billingClient.endConnection();
    }

    /**
     * Takes only the first of the purchase's product ids; dataAndroid is the purchase's original
     * JSON text and signatureAndroid its signature, both passed as strings.
     */
    private JSONObject purchaseToJSON(Purchase purchase) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("productId", purchase.getSkus().get(0));
        item.put("orderId", purchase.getOrderId());
        item.put("purchaseToken", purchase.getPurchaseToken());
        item.put("dataAndroid", purchase.getOriginalJson());
        item.put("signatureAndroid", purchase.getSignature());
        item.put("isAcknowledgedAndroid", purchase.isAcknowledged());
        return item;
    }
}
