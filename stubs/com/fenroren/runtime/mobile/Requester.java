// Stand-in for the game runtime's Requester interface (a Go engine, not rebuilt): the platform
// requests the game sends to the app, each answered through a Mobile.respond* call.
package com.fenroren.runtime.mobile;

public interface Requester {
    void requestPreloadStore(byte[] data);
    void requestOpenURL(long requestID, String url);
    void requestOpenApp(long requestID, String platform, String url);
    void requestOpenStore(long requestID, byte[] androidPackageName);
    void requestOpenReview(long requestID);
    void requestReview();
    void requestVibration(String type);
    void requestPurchase(long requestID, String productID);
    void requestRestorePurchases(long requestID);
    void requestAdsInitialize();
    void requestInterstitialAds(long requestID, boolean force);
    void requestRewardedAds(long requestID, boolean needReward);
    void requestSaveProgress(long requestID, byte[] state);
    void requestSavePermanent(long requestID, byte[] state);
    void requestCreditPostPopup(long requestID);
    void requestShareImage(long requestID, String title, String body, byte[] image);
    void requestChangeLanguage(long requestID, String lang);
    void requestTerminateGame();
    void requestSendAnalytics(String event, String param);
}
