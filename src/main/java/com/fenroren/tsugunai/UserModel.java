/*
 * Holds the user's purchases, preferences and sponsor credit lists as JSON objects loaded from
 * KeyValueDB at construction, and writes each back under its own key (purchases, userPref or
 * credits) when it changes. Update callbacks fire only after a successful save, except for
 * nickname edits, which change credits in memory and fire their callbacks without saving. The
 * sponsor nickname is kept in memory only, and a pending news key is held until the news popup is
 * shown.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserModel {

    private static final String TAG = "UserModel";

    public interface OnPurchaseUpdate {
        void invoke();
    }

    public interface OnCreditsUpdate {
        void invoke();
    }

    public interface OnCreditInfoUpdate {
        void invoke();
    }

    private JSONObject purchases;
    private JSONObject userPref;
    private JSONObject sponsorCredits;
    private String creditNickname = "";
    private String notifiedNewsKey;
    private boolean creditNicknameLoaded;
    private OnPurchaseUpdate onPurchaseUpdate;
    private OnCreditsUpdate onCreditsUpdate;
    private OnCreditInfoUpdate onCreditInfoUpdate;

    /**
     * A stored value that fails to parse leaves its field null, while a missing key defaults to an
     * empty object. userPref gets an empty news list and the current time in newsLastCheckedAt
     * when they are absent, and is saved back at once.
     */
    UserModel(ActivityManager activityManager) {
        String purchasesJson = null;
        try {
            purchasesJson = KeyValueDB.get("purchases", "{}");
            purchases = new JSONObject(purchasesJson);
        } catch (Exception e) {
            Log.e(TAG, "Error getting purchases: " + e.toString());
        }

        String userPrefJson = null;
        try {
            userPrefJson = KeyValueDB.get("userPref", "{}");
            userPref = new JSONObject(userPrefJson);
            if (!userPref.has("news")) {
                userPref.put("news", new JSONArray());
            }
            if (!userPref.has("newsLastCheckedAt")) {
                userPref.put("newsLastCheckedAt", getCurrentTime());
            }
            saveUserPref();
        } catch (Exception e) {
            Log.e(TAG, "Error getting userPref: " + e.toString());
        }

        String creditsJson = null;
        try {
            creditsJson = KeyValueDB.get("credits", "{}");
            sponsorCredits = new JSONObject(creditsJson);
        } catch (Exception e) {
            Log.e(TAG, "Error getting sponsorCredits: " + e.toString());
        }
    }

    private long getCurrentTime() {
        // Seconds since the epoch, so 12345678 ms becomes 12345.
        return new Date().getTime() / 1000;
    }

    public void setOnPurchaseUpdate(OnPurchaseUpdate handler) {
        onPurchaseUpdate = handler;
    }

    public void setOnCreditsUpdate(OnCreditsUpdate handler) {
        onCreditsUpdate = handler;
    }

    public void setOnCreditInfoUpdate(OnCreditInfoUpdate handler) {
        onCreditInfoUpdate = handler;
    }

    public String getLanguage() {
        return userPref.optString("lang");
    }

    public void setLanguage(String language) {
        try {
            userPref.put("lang", language);
        } catch (Exception e) {
            Log.e(TAG, "setLanguage:" + e.toString());
        }
        saveUserPref();
    }

    /////////////////////////////////////////////////////////
    // Credits
    /////////////////////////////////////////////////////////
    public JSONObject getSponsorCredits() {
        return sponsorCredits;
    }

    public void setSponsorCredits(JSONObject credits) {
        sponsorCredits = credits;
        // The callback fires only when the new credits were written.
        if (saveSponsorCredits() && onCreditsUpdate != null) {
            onCreditsUpdate.invoke();
        }
    }

    public boolean saveSponsorCredits() {
        try {
            KeyValueDB.set("credits", sponsorCredits.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveSponsorCredits error: " + e.toString());
            return false;
        }
    }

    public boolean isCreditNameLoaded() {
        return creditNicknameLoaded;
    }

    public String getCreditNickname() {
        return creditNickname;
    }

    public void setCreditNickname(String nickname, int tier) {
        // Marks the nickname as loaded even when nothing changes; null or the current nickname is
        // a no-op.
        creditNicknameLoaded = true;
        if (nickname == null || nickname.equals(creditNickname)) {
            return;
        }
        String previousNickname = creditNickname;
        creditNickname = nickname;

        // An empty nickname is stored, but it leaves the credit lists untouched and fires no
        // callback.
        if (nickname.isEmpty()) { return; }

        if (!nickname.isEmpty() && tier > 0) {
            // tier is one-based here, so tier 1 reads Const.Tiers[0] and tier must not exceed that
            // array's length. Only the list under that tier key is rewritten; the other lists are
            // put back as they are.
            String tierStr = Const.Tiers[tier - 1];

            Iterator<String> it = sponsorCredits.keys();
            while(it.hasNext()) {
                String key = it.next();
                JSONArray credits = sponsorCredits.optJSONArray(key);
                if (tierStr.equals(key)) {
                    credits = updateSponsorCreditName(credits, nickname, previousNickname);
                }
                try {
                    sponsorCredits.put(key, credits);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to put credit name: " + e.toString());
                }
            }
            if (onCreditsUpdate != null) {
                onCreditsUpdate.invoke();
            }

            // Credit info changes only when a nickname is set for the first time, that is, when
            // the previous one was empty.
            if (previousNickname.isEmpty() && onCreditInfoUpdate != null) {
                onCreditInfoUpdate.invoke();
            }
        }
    }

    /**
     * Returns a new list in which nickname replaces previousNickname at its index. When
     * previousNickname is absent, the name is inserted instead: at the front for a first nickname,
     * otherwise 50 places from the end.
     */
    private JSONArray updateSponsorCreditName(JSONArray credits, String nickname, String previousNickname) {
        JSONArray updatedCredits = new JSONArray();
        int updateIndex = -1;
        boolean removePreviousNickname = false;

        for(int i = 0; i < credits.length(); i++) {
            if (credits.opt(i).equals(previousNickname)) {
                updateIndex = i;
                removePreviousNickname = true;
                break;
            }
        }

        // Pick an insert position when previousNickname is not found
        if (updateIndex < 0) {
            // For example, 60 names and an unmatched previous nickname give index 10, so the new
            // name goes before the eleventh; with 30 names the index would be -20 and is clamped
            // to 0.
            updateIndex = previousNickname.isEmpty() ? 0 : (credits.length() - 50);
            if (updateIndex < 0) { updateIndex = 0; }
        }

        try {
            for(int i = 0; i < credits.length(); i++) {
                if (i == updateIndex) {
                    updatedCredits.put(nickname);
                    if (removePreviousNickname) {
                        // On a replace, the old name at this index is dropped; on an insert, it is
                        // copied after the new one.
                        continue;
                    }
                }
                updatedCredits.put(credits.getString(i));
            }
            // An empty list has no position to insert at, so the nickname is added alone.
            if (updateIndex == credits.length()) {
                updatedCredits.put(nickname);
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("Failed to replace nickname at %d : %s", updateIndex, e.toString()));
        }
        return updatedCredits;
    }

    /////////////////////////////////////////////////////////
    // Purchases
    /////////////////////////////////////////////////////////
    public static JSONArray extractProductIDs(JSONObject purchases) {
        // Lists the productId field of each entry in key iteration order; the keys themselves are
        // not used.
        JSONArray values = new JSONArray();
        Iterator<String> it = purchases.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject value = purchases.optJSONObject(key);
            values.put(value.optString("productId"));
        }
        return values;
    }

    public boolean updatePurchases(JSONObject purchases) {
        // The given object replaces the stored map by reference before saving. onPurchaseUpdate
        // fires only when the save succeeds, and the return value tells callers whether it did.
        this.purchases = purchases;
        boolean result = savePurchases();
        if (result && onPurchaseUpdate != null) {
            onPurchaseUpdate.invoke();
        }

        return result;
    }

    public JSONArray getPurchases() {
        return UserModel.extractProductIDs(purchases);
    }

    public JSONObject getRawPurchases() {
        return purchases;
    }

    public JSONObject getPurchase(String productId) {
        // Before any purchases have loaded, this returns an empty object rather than null, so
        // callers testing for null treat every product as owned; an unknown id gives null.
        if (purchases == null) {
            return new JSONObject();
        }
        return purchases.optJSONObject(productId);
    }

    private boolean savePurchases() {
        try {
            KeyValueDB.set("purchases", purchases.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "savePurchases error: " + e.toString());
            return false;
        }
    }

    /////////////////////////////////////////////////////////
    // News
    /////////////////////////////////////////////////////////
    public void notifyNews(String key) {
        notifiedNewsKey = key;
    }

    public void showNewsPopupIfNeeded(boolean notSkipOpenings) {
        // The pending key is cleared after use, so the same news key is not passed again on the
        // next call.
        Mobile.showNewsPopupIfNeeded(notifiedNewsKey, notSkipOpenings);
        notifiedNewsKey = "";
    }

    private boolean saveUserPref() {
        try {
            KeyValueDB.set("userPref", userPref.toString());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "saveUserPref error: " + e.toString());
            return false;
        }
    }
}
