/*
 * Reads config_android.json from the assets once, at construction, and serves settings from it.
 * The file is a dictionary keyed by project, and the entry for this app is picked by the third
 * dot-separated segment of the package name. Most getters walk down from that entry through its
 * "app", "ads" and "iap" objects using opt lookups. IAP product lists pass through an optional
 * two-column mapping. The URL builders combine config values with fixed formats for store pages,
 * server endpoints and social app schemes.
 */
package com.fenroren.tsugunai;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigModel {

    private static final String TAG = "ConfigModel";

    private String projectKey;
    private JSONObject dictionary;
    private JSONObject projectData;

    ConfigModel(ActivityManager amp) {
        // The package name needs at least three segments; for example, "a.b.c.d" gives the project
        // key "c".
        this.projectKey = amp.getPckageName().split("\\.")[2];
        this.dictionary = amp.loadJSONObject("config_android.json");
        // optJSONObject yields null when the dictionary has no entry for the key, including when
        // loading failed and the dictionary is empty.
        this.projectData = this.dictionary.optJSONObject(this.projectKey);
    }

    public JSONObject data() {
        return this.projectData;
    }

    public String getAppIDByGameKey(String gameKey) {
        // Looks up another project's entry in the same dictionary. An unknown key gives an empty
        // string without any further lookup.
        if (this.dictionary.has(gameKey) == false) { return ""; }
        return this.dictionary.optJSONObject(gameKey).optJSONObject("app").optString("androidAppId");
    }

    public String getReviewUrl() {
        return String.format("market://details?id=%s", this.getAppID());
    }

    public String getTwitterScheme(String id) {
        return String.format("twitter://user?screen_name=%s", id);
    }

    public String getWeiboScheme(String id) {
        return String.format("sinaweibo://userinfo?uid=%s", id);
    }

    public String getWeiboFallbackURL(String id) {
        return String.format("https://www.weibo.com/u/%s", id);
    }

    public String getQQScheme(String id, String urlKey) {
        return String.format("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=%s&key=%s&card_type=group&source=external", id, urlKey);
    }

    public String getTwitterFallbackURL(String id) {
        return String.format("https://www.twitter.com/%s", id);
    }

    public String getNewsUrl() {
        return this.getApp().optString("NewsUrl");
    }

    public String getPrivacyPolicyUrl() {
        return this.getApp().optString("PrivacyPolicyUrl");
    }

    public String getCreditsGetUrl() {
        return String.format("%s/games/%s/credits", this.getHost(), this.getGameID());
    }

    public String getCreditsPostUrl() {
        return String.format("%s/games/%s/credits", this.getHost(), this.getGameID());
    }

    public String getCreditOrderUrl(String orderID) {
        return String.format("%s/games/%s/credits/%s", this.getHost(), this.getGameID(), orderID);
    }

    public String getAppUrl(String appId) {
        // An empty id returns an empty string instead of a store link with no id.
        if (appId.isEmpty()) return "";
        return String.format("market://details?id=%s", appId);
    }

    public String getAppHttpUrl(String language) {
        return String.format("https://play.google.com/store/apps/details?id=%s&hl=%s", this.getAppID(), language);
    }

    public JSONArray getTags() {
        return this.data().optJSONArray("tags");
    }

    public boolean hasTag(String tag) {
        JSONArray array = this.data().optJSONArray("tags");
        for (int i = 0; i < array.length(); i++) {
            // Compares the stored element with equals, so only string entries equal to tag match.
            if (array.opt(i).equals(tag)) { return true; }
        }

        return false;
    }

    public JSONObject getAds() {
        return this.data().optJSONObject("ads");
    }

    public String getBannerAdUnitID() {
        return this.getAds().optJSONObject("banner").optString("android");
    }

    public String getTabletBannerAdUnitID() {
        return this.getAds().optJSONObject("tabletBanner").optString("android");
    }

    public String getInterstitialAdUnitID() {
        return this.getAds().optJSONObject("interstitial").optString("android");
    }

    public String getRewardedAdUnitID() {
        return this.getAds().optJSONObject("rewarded").optString("android");
    }

    public String getHost() {
        return this.data().optString("host");
    }

    public JSONObject getApp() {
        return this.data().optJSONObject("app");
    }

    public JSONArray getCredits() {
        return this.data().optJSONArray("credits");
    }

    public String getAppID() {
        return this.getApp().optString("androidAppId");
    }

    public String getGameID() {
        return this.getApp().optString("id");
    }

    public JSONObject getIAP() {
        return this.data().optJSONObject("iap");
    }

    public boolean hasMapping() {
        return this.getIAP().has("mapping");
    }

    /**
     * The mapping is an array of two-element pairs. Forward lookup matches column 0 and returns
     * column 1, and reverse lookup does the opposite. For example, with the pair
     * ["store.a","game.a"], forward "store.a" gives "game.a". The first matching pair wins, and an
     * unmatched product comes back unchanged.
     */
    public String mapIAPProduct(String product, boolean reverse) {
        if (this.hasMapping() == false) { return product; }
        int from = reverse ? 1 : 0;
        int to = reverse ? 0 : 1;

        JSONArray array = this.getIAP().optJSONArray("mapping");
        for (int i = 0; i < array.length(); i++) {
            JSONArray pair = array.optJSONArray(i);
            if (pair.optString(from).equals(product)) {
                return pair.optString(to);
            }
        }

        return product;
    }

    public JSONArray mapIAPProducts(JSONArray products, boolean reverse) {
        // Without a mapping, the input array itself is returned. With one, a new array of the same
        // length holds the mapped names in order.
        if (this.hasMapping() == false) { return products; }
        JSONArray result = new JSONArray();

        for (int i = 0; i < products.length(); i++) {
            result.put(mapIAPProduct(products.optString(i), reverse));
        }

        return result;
    }

    public JSONArray getIapProducts() {
        return mapIAPProducts(this.getIAP().optJSONArray("products"), false);
    }

    public JSONArray getSponsorTiers() {
        return mapIAPProducts(this.getIAP().optJSONArray("tiers"), false);
    }

    private JSONObject getAdsRemoves() {
        return this.getIAP().optJSONObject("adsRemoval");
    }

    public JSONArray getForcedAdsRemoves() {
        return mapIAPProducts(getAdsRemoves().optJSONArray("forced"), false);
    }

    public JSONArray getRewardedAdsRemoves() {
        return mapIAPProducts(getAdsRemoves().optJSONArray("rewarded"), false);
    }

    public String[] getIapProductStrings() {
        JSONArray array = this.getIapProducts();
        String[] strings = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // Elements come from the mapped product list, with non-string elements converted by
            // optString.
            strings[i] = array.optString(i);
        }

        return strings;
    }

    public JSONObject getMockPrices() {
        JSONObject object = this.getIAP().optJSONObject("mockPrices");
        // A missing mockPrices object becomes an empty one, so callers can query prices without a
        // null check.
        if (object == null) { object = new JSONObject(); }

        return object;
    }

    public String getFBFallbackURL() {
        return "https://www.facebook.com/samplepage";
    }

    public String getFBScheme() {
        return "fb://page/000000000000000";
    }
}
