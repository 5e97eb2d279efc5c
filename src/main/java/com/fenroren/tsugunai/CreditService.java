/*
 * Talks to the sponsor credits server: it loads the sponsor list and this user's registered credit
 * name, posts a new name tied to the user's highest-tier purchase, and builds the credit roll.
 * Both loads go through HttpFetchRequest, which retries on failure, and their parsed results are
 * stored in UserModel; the constructor starts both. Each network entry point first checks the
 * "sponsor_credits" config tag: the fetches return silently without it, and postCredit rejects.
 * mergeCredits joins static credits from the config with the sponsor tiers into a list of header,
 * colour and body lines.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreditService {
    private final String TAG = "CreditService";
    private ConfigModel configModel;
    private UserModel userModel;
    private ShopService shopService;
    private HttpFetchRequest creditsFetchRequest;
    private HttpFetchRequest creditInfoFetchRequest;

    public CreditService (
        ConfigModel configModel,
        UserModel userModel,
        ShopService shopService
    ) {
        this.configModel = configModel;
        this.userModel = userModel;
        this.shopService = shopService;

        // Separate request objects are used because HttpFetchRequest cancels its own pending retry
        // on each fetch. With a shared object, one load would cancel the other's retry.
        creditsFetchRequest = new HttpFetchRequest(TAG, Const.CreditFetchInterval, new HttpFetchRequest.OnFetch() {
            @Override
            public void invoke(String res) {
                onCreditsFetched(res);
            }
        });
        creditInfoFetchRequest = new HttpFetchRequest(TAG, Const.CreditFetchInterval, new HttpFetchRequest.OnFetch() {
            @Override
            public void invoke(String res) {
                onCreditInfoFetched(res);
            }
        });

        fetchCreditInfo();
        fetchCredits();
    }

    /**
     * Tries the purchase's top-level orderId first, then the orderId inside the JSON string at
     * receipt.data. For example, {"receipt":{"data":"{\"orderId\":\"X\"}"}} gives "X". It returns
     * an empty string when neither is found, and callers test isEmpty.
     */
    private String extractOrderId(JSONObject purchase) {
        // *** extract orderId *** //
        String orderId = purchase.optString("orderId");
        if(!orderId.isEmpty()) {
            return orderId;
        }

        // extract from receipt
        JSONObject receiptStruct = purchase.optJSONObject("receipt");
        if (receiptStruct == null) {
            Log.e(TAG, "postCredit: no receipt data exists");
            return orderId;
        }

        String receipt = receiptStruct.optString("data");
        try {
            JSONObject receiptJson = new JSONObject(receipt);
            orderId = receiptJson.optString("orderId");
        } catch (Exception e) {
            Log.e(TAG, "postCredit: receipt does not include orderId");
        }
        return orderId;
    }

    public void fetchCredits() {
        if(!configModel.hasTag("sponsor_credits")) {
            return;
        }

        String requestUrl = configModel.getCreditsGetUrl();
        creditsFetchRequest.fetch(requestUrl);
    }

    /**
     * Expects {"body": {...}}. A body that is missing or not valid JSON is only logged, and
     * UserModel keeps its previous credits.
     */
    public void onCreditsFetched(String res) {
        try {
            JSONObject response = new JSONObject(res);
            JSONObject credits = response.getJSONObject("body");
            userModel.setSponsorCredits(credits);
        } catch (Exception e) {
            Log.w(TAG, "Credits Fetch Failed : " + e.toString());
        }
    }

    /**
     * Without a purchase no request is made, so nothing updates UserModel's credit name.
     */
    public void fetchCreditInfo() {
        if(!configModel.hasTag("sponsor_credits")) {
            return;
        }

        JSONObject highestTierPurchase = shopService.getHighestTierPurchase();
        if (highestTierPurchase == null) {
            return;
        }

        String orderId = extractOrderId(highestTierPurchase);
        String requestUrl = configModel.getCreditOrderUrl(orderId);

        // fetch from server
        creditInfoFetchRequest.fetch(requestUrl);
    }

    public void onCreditInfoFetched(String res) {
        try {
            JSONObject response = new JSONObject(res);
            JSONObject body = response.getJSONObject("body");

            // A missing nickname becomes "" and a missing tier becomes 0, and both are still
            // stored.
            String nickname = body.optString("nickname");
            int tier = body.optInt("tier");

            userModel.setCreditNickname(nickname, tier);
        } catch (Exception e) {
            Log.w(TAG, "Credits Fetch Failed : " + e.toString());
        }
    }

    /**
     * Each failure path calls reject once with a reason code and returns. Success resolves with
     * null only after the server's answer has been checked and the name has been stored locally.
     */
    public void postCredit(
        String nickname,
        ResolveCallback resolve,
        RejectCallback reject
    ) {
        if(!configModel.hasTag("sponsor_credits")) {
            reject.invoke("credits_not_supported", "Sponsor feture is not active", null);
            return;
        }

        JSONObject highestTier = shopService.getHighestTierPurchase();
        if (highestTier == null) {
            Log.e(TAG, "postCredit: no sponsor tier is available");
            reject.invoke("no_tier", "No tier", null);
            return;
        }

        // optInt gives 0 for a missing or non-numeric tier, which is rejected below.
        int tier = highestTier.optInt("tier");
        JSONObject receiptStruct = highestTier.optJSONObject("receipt");
        if(tier == 0) {
            Log.e(TAG, "postCredit: tier is empty");
            reject.invoke("post_credits_empty_tier", "No Tier", null);
            return;
        }
        else if(receiptStruct == null) {
            Log.e(TAG, "postCredit: receipt is empty");
            reject.invoke("post_credits_empty_receipt", "No Receipt", null);
            return;
        }

        String orderId = extractOrderId(highestTier);
        if(orderId.isEmpty()) {
            Log.e(TAG, "postCredit: OrderID is empty");
            reject.invoke("post_credits_empty_order", "No OrderID", null);
            return;
        }

        // *** parameter set *** //
        JSONObject params = new JSONObject();
        try {
            params.put("platform", "android");
            params.put("orderId", orderId);
            // The receipt object is sent nested as JSON, not as a string.
            params.put("receipt", highestTier.optJSONObject("receipt"));
            params.put("tier", tier);
            // Encoded as UTF-8 URL form, so "a é" is sent as "a+%C3%A9".
            params.put("nickname", URLEncoder.encode(nickname, "utf-8"));
        } catch (Exception e) {
            String message = "failed to create PostCredit Params: " + e.toString();
            Log.e(TAG, message);
            reject.invoke("failed_params", message, e);
            return;
        }

        // post to server
        String apiEndpoint = configModel.getCreditsPostUrl();
        Log.w(TAG, "Post Credit: " + apiEndpoint);

        HttpPost poster = new HttpPost(
            apiEndpoint,
            params,
            new ResolveCallback() {
                @Override
                public void invoke(Object response) {
                    try {
                        // The response is parsed as a JSON object. An "already_exists" error
                        // becomes that reason code, which the popup shows with its own message;
                        // otherwise the new name and tier are stored in UserModel.
                        JSONObject result = new JSONObject(response.toString());
                        Log.w(TAG, "[Success] postCredit()");
                        if(result.optString("error").equals("already_exists")) {
                            reject.invoke("already_exists", "The name already exists", null);
                            return;
                        }

                        userModel.setCreditNickname(nickname, tier);
                        resolve.invoke(null);
                    } catch (Exception e) {
                        reject.invoke("failed_to_parse", "failed to parse result", null);
                    }
                }
            },
            reject
        );

        // Errors thrown while starting the request are reported as "network_error". Failures
        // during the request reach the caller's reject directly.
        try {
            poster.execute();
        } catch (Exception e) {
            reject.invoke("network_error", "Failed to post credit", null);
        }
    }

    /**
     * Returns null for a null or empty body, so callers can drop empty sections by skipping null.
     */
    public JSONObject createLine(String header, String headerColor, JSONArray body) {
        if(body == null || body.length() == 0) {
            return null;
        }

        try {
            JSONObject line = new JSONObject();
            line.put("header", header);
            line.put("headerColor", headerColor);
            line.put("body", body);
            return line;
        } catch (Exception e) {
            Log.e(TAG, "Failed to add credit line");
            return null;
        }
    }

    /**
     * Each config credit entry is a [header, [names...]] pair and is shown with a fixed green
     * header colour. Sponsor tiers follow in the order platinum, gold, silver, bronze, each with
     * its own colour, and empty or missing tiers are left out. For example, config
     * [["Staff",["A"]]] with {"gold":["B"]} gives a Staff line, then a GOLD SPONSOR line. sponsors
     * must not be null.
     */
    public JSONArray mergeCredits(JSONObject sponsors) {
        JSONArray res = new JSONArray();
        JSONArray credits = configModel.getCredits();

        for(int i = 0; i < credits.length(); i++) {
            JSONArray rawLine = credits.optJSONArray(i);
            // Entries that are not arrays are skipped rather than failing the whole roll.
            if(rawLine == null) {
                continue;
            }

            JSONObject line = createLine(
                rawLine.optString(0),
                "#ccffcc",
                rawLine.optJSONArray(1)
            );
            if(line != null) {
                res.put(line);
            }
        }

        JSONArray platinum = sponsors.optJSONArray("platinum");
        if (platinum != null && platinum.length() > 0) {
            JSONObject line = createLine(
                "PLATINUM SPONSOR",
                "#eeeeee",
                platinum
            );
            if (line != null) {
                res.put(line);
            }
        }

        JSONArray gold = sponsors.optJSONArray("gold");
        if(gold != null && gold.length() > 0) {
            JSONObject line = createLine(
                "GOLD SPONSOR",
                "#ffd700",
                gold
            );
            if(line != null) {
                res.put(line);
            }
        }

        JSONArray silver = sponsors.optJSONArray("silver");
        if(silver != null && silver.length() > 0) {
            JSONObject line = createLine(
                "SILVER SPONSOR",
                "#c0c0c0",
                silver
            );
            if(line != null) {
                res.put(line);
            }
        }

        JSONArray bronze = sponsors.optJSONArray("bronze");
        if(bronze != null && bronze.length() > 0) {
            JSONObject line = createLine(
                "BRONZE SPONSOR",
                "#cd7f32",
                bronze
            );
            if(line != null) {
                res.put(line);
            }
        }

        return res;
    }

    public JSONArray generateFullCredits() {
        JSONObject sponsors = userModel.getSponsorCredits();
        return mergeCredits(sponsors);
    }
}
