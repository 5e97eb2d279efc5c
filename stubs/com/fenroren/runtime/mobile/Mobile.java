// Stand-in for the game runtime's bound API (a Go engine, not rebuilt). Every call is logged under
// the tag "Mobile" with its arguments (byte arrays as UTF-8 text), so a run shows what the game
// was told.
package com.fenroren.runtime.mobile;

import android.util.Log;

import java.nio.charset.StandardCharsets;

public abstract class Mobile {
    private static void told(String call, Object... args) {
        StringBuilder line = new StringBuilder(call).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) line.append(", ");
            Object arg = args[i];
            line.append(arg instanceof byte[] ? new String((byte[]) arg, StandardCharsets.UTF_8) : String.valueOf(arg));
        }
        Log.i("Mobile", line.append(')').toString());
    }

    public static void setLocalStorage(LocalStorage localStorage) {
        told("setLocalStorage", localStorage);
    }

    public static void appendAssetBytes(byte[] data) {
        told("appendAssetBytes", data.length + " bytes");
    }

    public static void start(long width, long height, Requester requester, byte[] projectData, byte[] progressData,
                             byte[] permanentData, byte[] iapData, byte[] tagData, byte[] bootUpConfigData, String cacheDir) {
        told("start", width, height, requester, projectData, progressData, permanentData, iapData, tagData, bootUpConfigData, cacheDir);
    }

    public static void setPlatformData(String key, String value) {
        told("setPlatformData", key, value);
    }

    public static void showNewsPopupIfNeeded(String gameKey, boolean notSkipOpenings) {
        told("showNewsPopupIfNeeded", gameKey, notSkipOpenings);
    }

    public static void respondSaveProgress(long requestID) {
        told("respondSaveProgress", requestID);
    }

    public static void respondSavePermanent(long requestID) {
        told("respondSavePermanent", requestID);
    }

    public static void respondPurchase(long requestID, boolean result, byte[] productIDs) {
        told("respondPurchase", requestID, result, productIDs);
    }

    public static void respondRestorePurchases(long requestID, boolean result, byte[] productIDs) {
        told("respondRestorePurchases", requestID, result, productIDs);
    }

    public static void respondInterstitialAds(long requestID, boolean result) {
        told("respondInterstitialAds", requestID, result);
    }

    public static void respondRewardedAds(long requestID, boolean result) {
        told("respondRewardedAds", requestID, result);
    }

    public static void respondOpenURL(long requestID) {
        told("respondOpenURL", requestID);
    }

    public static void respondOpenApp(long requestID) {
        told("respondOpenApp", requestID);
    }

    public static void respondOpenStore(long requestID) {
        told("respondOpenStore", requestID);
    }

    public static void respondOpenReview(long requestID) {
        told("respondOpenReview", requestID);
    }

    public static void respondShareImage(long requestID) {
        told("respondShareImage", requestID);
    }

    public static void respondChangeLanguage(long requestID) {
        told("respondChangeLanguage", requestID);
    }

    public static void respondCreditPostPopup(long requestID) {
        told("respondCreditPostPopup", requestID);
    }
}
