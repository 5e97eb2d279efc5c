/*
 * Fetches store prices, buys and restores in-app products, and answers which ads and sponsor tiers
 * the stored purchases unlock. Store calls go through IAPManager with Promise objects that wrap
 * resolve and reject callbacks. Results are converted to a map keyed by product id and saved
 * through UserModel, and the ad and tier checks read that saved map. The mock_iap tag switches
 * purchaseProduct and the restore paths to local data, and syncPrices also uses mock prices when
 * the iap tag is absent. The counter field holds the acknowledgement count of the most recent
 * batch.
 */
package com.fenroren.tsugunai;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.SkuDetails;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopService {
    private final String TAG = "ShopService";

    /**
     * Receives a map from product id to localized price string, taken either from the store or
     * from the config's mock prices.
     */
    public interface PriceUpdateDelegate {
        void updatedIAPPrices(JSONObject prices);
    }

    private ConfigModel configModel;
    private UserModel userModel;
    private IAPManager iapManager;
    /**
     * Receiver of price updates; the mock branch of syncPrices calls it without a null check, so
     * it must be set before syncing.
     */
    private PriceUpdateDelegate delegate;
    private ActivityManager activityManager;

    public ShopService(ActivityManager activityManager, IAPManager iapManager, ConfigModel configModel, UserModel userModel) {
        this.configModel = configModel;
        this.activityManager = activityManager;
        this.iapManager = iapManager;
        this.userModel = userModel;
    }
    public void setDelegate(PriceUpdateDelegate delegate) {
        this.delegate = delegate;
    }
    public void syncPrices() {
        // Mock prices are used when mock_iap is set or when the iap tag is missing, so a config
        // without iap never contacts the store.
        if (configModel.hasTag("mock_iap") || !configModel.hasTag("iap")) {
            JSONObject prices = configModel.getMockPrices();
            delegate.updatedIAPPrices(prices);
            return;
        }

        Log.v(TAG, "Start syncing IAP price");
        // self lets the anonymous callbacks call back into this instance, including the retry
        // below.
        ShopService self = this;
        iapManager.getItems(configModel.getIapProductStrings(), new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object obj) {
                Log.v(TAG, "Successfully sync prices");
                JSONObject productPrices = new JSONObject();
                // Builds {productId: localizedPrice} from the store list; a failure partway
                // through is logged and the entries already added are still delivered.
                JSONArray products = (JSONArray)obj;
                try {
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject product = products.optJSONObject(i);
                        productPrices.put(product.optString("productId"), product.optString("localizedPrice"));
                    }
                } catch(Exception e) {
                    Log.e(TAG, e.toString());
                }

                if (self.delegate != null) {
                    self.delegate.updatedIAPPrices(productPrices);
                }
            }
        }, new RejectCallback() {
            @Override
            public void invoke(String code, String message, Object error) {
                Log.w(TAG, code + " : " + message);

                // On any store failure the whole sync runs again after 60 seconds on the main
                // thread; each failed retry schedules another, so retries continue until one
                // succeeds.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        self.syncPrices();
                    }
                }, 60000);
            }
        }));
    }

    /////////////////////////////////////////////////////////
    // Purchase
    /////////////////////////////////////////////////////////
    private JSONObject mapPurchase(JSONObject purchase) {
        // Reshapes a store purchase into {productId, orderId, receipt: {data, signature}}; absent
        // fields become empty strings through optString, and on a JSON error the partly filled
        // object is returned.
        JSONObject converted = new JSONObject();
        try {
            // Convert android only data to iOS data structure
            JSONObject receipt = new JSONObject();
            receipt.put("data", purchase.optString("dataAndroid"));
            receipt.put("signature", purchase.optString("signatureAndroid"));

            converted.put("productId", purchase.optString("productId"));
            converted.put("orderId", purchase.optString("orderId"));
            converted.put("receipt", receipt);
        } catch(Exception e) {
            Log.e(TAG, "Failed to map purchaases: " + e.toString());
        }
        return converted;
    }

    private void acknowledgePurchase(JSONObject purchase, ResolveCallback resolve, RejectCallback reject) {
        // Already acknowledged purchases resolve at once with null; the others are acknowledged
        // with their purchaseToken and resolve or reject through the store call.
        if (purchase.optBoolean("isAcknowledgedAndroid")) {
            resolve.invoke(null);
            return;
        }
        iapManager.acknowledgePurchase(purchase.optString("purchaseToken"), null,
                new Promise(resolve, reject));
    }

    /**
     * Number of acknowledgements finished in the current acknowledgePurchases batch; it is reset
     * to zero when each batch starts.
     */
    private int counter;
    private void acknowledgePurchases(JSONArray purchases, ResolveCallback resolve, RejectCallback reject) {
        // An empty list resolves immediately, since no acknowledgement callback would ever reach
        // the count.
        if (purchases.length() == 0) {
            resolve.invoke(null);
            return;
        }

        counter = 0;
        for (int i = 0; i < purchases.length(); i++) {
            // Acknowledgements run in parallel, and resolve fires once, when the count equals the
            // list length, for example on the third success of three. Each failure goes straight
            // to reject and keeps the count from completing.
            acknowledgePurchase(purchases.optJSONObject(i), new ResolveCallback() {
                @Override
                public void invoke(Object obj) {
                    ShopService.this.counter++;
                    if (ShopService.this.counter == purchases.length()) {
                        resolve.invoke(null);
                    }
                }
            }, reject);
        }
    }

    private void _restorePurchases(ResolveCallback resolve, RejectCallback reject) {
        // In mock mode the stored purchases are returned as they are, with no store call and no
        // acknowledgement.
        if (configModel.hasTag("mock_iap")) {            
            resolve.invoke(userModel.getRawPurchases());
            return;
        }

        ShopService self = this;
        iapManager.getAvailableItems(new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object obj) {
                JSONArray purchases = (JSONArray)obj;
                // Every available purchase is acknowledged before mapping, so a single
                // acknowledgement failure rejects the whole restore.
                acknowledgePurchases(purchases, new ResolveCallback() {
                    @Override
                    public void invoke(Object obj) {
                        JSONObject convertedPurchases = new JSONObject();
                        try {
                            // getString throws when a purchase lacks productId, which rejects with
                            // restore_purchases_error; when two purchases share a productId, only
                            // the later one is kept.
                            for (int i = 0; i < purchases.length(); i++) {
                                JSONObject purchase = purchases.optJSONObject(i);
                                // Convert each purchase to the iOS purchase structure
                                convertedPurchases.put(purchase.getString("productId"), self.mapPurchase(purchase));
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "restorePurchases: " + e.toString());
                            reject.invoke("restore_purchases_error", e.toString(), null);
                            return;
                        }

                        resolve.invoke(convertedPurchases);
                    }
                }, reject);
            }
        }, reject));
    }

    public void restorePurchases(ResolveCallback resolve, RejectCallback reject) {
        ShopService self = this;
        _restorePurchases(new ResolveCallback() {
            @Override
            public void invoke(Object obj) {
                JSONObject purchases = (JSONObject) obj;
                // Saves the restored map as the user's purchases and resolves with null instead of
                // the map when the save fails, so callers must treat null as a failed write.
                resolve.invoke((!self.userModel.updatePurchases(purchases)) ? null : purchases);
            }
        }, reject);
    }

    /**
     * Buys productId and adds the result to the caller's purchases object, which is changed in
     * place, saved and returned; unlike purchaseProduct it has no mock branch.
     */
    public void _purchaseProduct(String productId, JSONObject purchases, ResolveCallback resolve, RejectCallback reject) {
        ShopService self = this;
        iapManager.buyItem(productId, new Promise(new ResolveCallback() {
            @Override
            public void invoke(Object obj) {
                JSONObject purchase = (JSONObject) obj;

                // The purchase is acknowledged before it is recorded, so an acknowledgement
                // failure rejects and nothing is saved.
                acknowledgePurchase(purchase, new ResolveCallback() {
                    @Override
                    public void invoke(Object obj) {
                        try {
                            purchases.put(productId, self.mapPurchase(purchase));
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to put productID" + e.toString());
                        }

                        // Send purchase event
                        SkuDetails skuDetails = iapManager.getSkuDetails(productId);
                        // The price is sent in currency units, so 1990000 micros divided by
                        // 1000000 gives 1.99.
                        self.activityManager.sendPurchaseEvent(
                            productId,
                            skuDetails.getPriceCurrencyCode(),
                            skuDetails.getPriceAmountMicros() / 1000000f, // micro currency to currency
                            purchase.optString("dataAndroid"),
                            purchase.optString("signatureAndroid"));

                        self.userModel.updatePurchases(purchases);
                        resolve.invoke(purchases);
                    }
                }, reject);
            }
        }, new RejectCallback() {
            @Override
            public void invoke(String code, String message, Object error) {
                // An already-owned product counts as success. It is recorded with only its
                // productId, so mapPurchase fills orderId and the receipt data and signature with
                // empty strings.
                if (code.equals("E_ALREADY_OWNED")) {
                    try {
                        JSONObject purchase = new JSONObject();
                        purchase.put("productId", productId);
                        purchases.put(productId, self.mapPurchase(purchase));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to put productID" + e.toString());
                    }

                    self.userModel.updatePurchases(purchases);
                    resolve.invoke(purchases);
                } else {
                    reject.invoke(code, message, error);
                }
            }
        }));
    }

    public void purchaseProduct(String productId, ResolveCallback resolve, RejectCallback reject) {
        // Mock mode stores {productId} directly, without mapPurchase's receipt fields, then saves
        // it and resolves with the whole map.
        if (configModel.hasTag("mock_iap")) {
            // Store the product to local DB
            JSONObject purchases = userModel.getRawPurchases();
            JSONObject purchase = new JSONObject();
            try {
                purchase.put("productId", productId);
                purchases.put(productId, purchase);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            userModel.updatePurchases(purchases);
            resolve.invoke(purchases);
            return;
        }

        ShopService self = this;
        // Restores first so that an owned product is found locally instead of being bought again;
        // getItems then runs before the ownership check, and its failure rejects the purchase.
        this._restorePurchases(new ResolveCallback() {
            @Override
            public void invoke(Object obj) {
                JSONObject purchases = (JSONObject)obj;
                self.iapManager.getItems(new String[]{productId}, new Promise(new ResolveCallback() {
                    @Override
                    public void invoke(Object obj) {
                        JSONObject foundPurchase = null;
                        // Scans every entry and matches on the stored productId field rather than
                        // the key; when several entries match, the last one iterated wins.
                        Iterator<String> it = purchases.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            JSONObject purchase = purchases.optJSONObject(key);
                            if (productId.equals(purchase.optString("productId"))) {
                                foundPurchase = purchase;
                            }
                        }
                        // The product is not owned yet, so the store purchase flow takes over with
                        // the restored map.
                        if (foundPurchase == null) {
                            self._purchaseProduct(productId, purchases, resolve, reject);
                            return;
                        }
                        // getSponsorTierByProduct gives the product's zero-based position in the
                        // sponsor tier list, while getHighestTier gives the one-based tier of the
                        // best owned product. When the first is larger, setCreditNickname resets
                        // the stored nickname to empty.
                        int tier = self.getSponsorTierByProduct(productId);
                        if (tier > self.getHighestTier()) {
                            self.userModel.setCreditNickname("", tier);
                        }
                        self.userModel.updatePurchases(purchases);
                        resolve.invoke(purchases);

                    }
                }, new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Object obj) {
                        reject.invoke(code, message, obj);
                    }
                }));
            }
        }, reject);
    }

    public boolean isRewardedAdsRemoved() {
        // Ads count as removed when any configured product id has a stored purchase; because
        // getPurchase returns an empty object when no purchases were loaded, that case also counts
        // as owned.
        JSONArray rewardProductIds = configModel.getRewardedAdsRemoves();
        for (int i = 0; i < rewardProductIds.length(); i++) {
            String productId = rewardProductIds.optString(i);
            if (userModel.getPurchase(productId) != null) { return true; }
        }
        return false;
    }

    public boolean isForcedAdsRemoved() {
        JSONArray rewardProductIds = configModel.getForcedAdsRemoves();
        for (int i = 0; i < rewardProductIds.length(); i++) {
            String productId = rewardProductIds.optString(i);
            if (userModel.getPurchase(productId) != null) { return true; }
        }
        return false;
    }

    /**
     * Removal of interstitial and banner ads both follows the forced-ads product list.
     */
    public boolean isInterstitialAdsRemoved() {
        return isForcedAdsRemoved();
    }

    public boolean isBannerAdsRemoved() {
        return isForcedAdsRemoved();
    }

    public int getHighestTier() {
        JSONObject purchase = this.getHighestTierPurchase();
        // -1 means no tier product is owned or the entry has no tier field.
        return (purchase == null) ? -1 : purchase.optInt("tier", -1);
    }

    public JSONObject getHighestTierPurchase() {
        JSONArray tiers = configModel.getSponsorTiers();
        // Walks the tiers from last to first so the highest owned one wins: with tiers [a, b, c]
        // and a and b owned, c is skipped and b is returned tagged as tier 2. The tier field is
        // written into the object that getPurchase returned.
        for (int i = tiers.length() -1; i >= 0; i--) {
            JSONObject purchase = userModel.getPurchase(tiers.optString(i));
            if (purchase != null) {
                try {
                    purchase.put("tier", i + 1);
                } catch (Exception e) {
                    Log.e("Failed to put tier", e.toString());
                }
                return purchase;
            }
        }

        return null;
    }

    private int getSponsorTierByProduct(String productId) {
        JSONArray tiers = configModel.getSponsorTiers();
        // Returns the zero-based index, for example 1 for b in [a, b, c], or -1 when the product
        // is not a sponsor tier.
        for (int i = tiers.length() -1; i >= 0; i--) {
            String tierProductId = tiers.optString(i);
            if (tierProductId.equals(productId)) {
                return i;
            }
        }
        return -1;
    }
}
