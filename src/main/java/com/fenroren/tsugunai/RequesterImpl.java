/*
 * Answers requests from the Go game runtime: links, apps, store and review pages, purchases and
 * restores, ads, saves, sharing, language and vibration. Most requests either hand off to the
 * RuntimeView delegate, passing the request ID along, or call a service whose success and failure
 * callbacks end in one of the finish methods. Those methods pass the result back through Mobile
 * and log any bridge exception instead of rethrowing it. setDelegate must be called before any
 * request that touches the delegate, because it is used without null checks. Save requests keep
 * Base64 text in the key-value store.
 */
package com.fenroren.tsugunai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.Mobile;
import com.fenroren.runtime.mobile.Requester;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequesterImpl implements Requester {
    /**
     * Labels each openURL call with the kind of request its ID came from.
     */
    public enum RequestType {
        RequestTypeOpenApp, RequestTypeOpenURL, RequestTypeOpenStore, RequestTypeOpenReview, RequestTypeShowInterstitial, RequestTypeShowRewarded;
    }

    private final String TAG = "RequesterImpl";
    private ConfigModel configModel;
    private LocalizeModel localizeModel;
    private UserModel userModel;
    private CreditService creditService;
    private ShopService shopService;
    /**
     * Null until setDelegate runs.
     */
    private RuntimeView delegate;

    public RequesterImpl(ConfigModel configModel, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
        this.configModel = configModel;
        this.localizeModel = localizeModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;
    }

    public void setDelegate(RuntimeView delegate) {
        this.delegate = delegate;
    }

    @Override
    public void requestPreloadStore(byte[] data) {
        // no implement
    }

    @Override
    public void requestOpenURL(long requestID, String url) {
        delegate.openURL(requestID, RequestType.RequestTypeOpenURL, url);
        requestSendAnalytics("openLink_Url", url);
    }

    /**
     * Asks the delegate whether the scheme URL can be opened. It opens the scheme URL when the
     * answer is true and the fallback otherwise. A rejected check also opens the fallback. The
     * resolved value is unboxed as a Boolean, so it must not be null.
     */
    private void twoTiersOpenApp(long requestID, String schemeUrl, String fallbackURL) {
        delegate.canOpenURL(
                schemeUrl,
                new ResolveCallback() {
                    @Override
                    public void invoke(Object canOpen) {
                        delegate.openURL(requestID, RequestType.RequestTypeOpenApp, (Boolean) canOpen ? schemeUrl : fallbackURL);
                    }
                },
                new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Object error) {
                        delegate.openURL(requestID, RequestType.RequestTypeOpenApp, fallbackURL);
                    }
                }
        );
    }

    @Override
    public void requestOpenApp(long requestID, String platform, String url) {
        String schemeUrl = "";
        String fallbackURL = "";

        // Each known platform logs an analytics event and gets a scheme and a fallback from the
        // config. The twitter and weibo pairs are built from the request's url, while fb ignores
        // it.
        if (platform.equals("fb")) {
            requestSendAnalytics("openLink_FB", url);
            schemeUrl = configModel.getFBScheme();
            fallbackURL = configModel.getFBFallbackURL();
        } else if (platform.equals("twitter")) {
            requestSendAnalytics("openLink_Twitter", url);
            schemeUrl = configModel.getTwitterScheme(url);
            fallbackURL = configModel.getTwitterFallbackURL(url);
        } else if (platform.equals("weibo")) {
            requestSendAnalytics("openLink_Weibo", url);
            schemeUrl = configModel.getWeiboScheme(url);
            fallbackURL = configModel.getWeiboFallbackURL(url);
        } else if (platform.equals("qq")) {
            // For qq only a scheme is built, from the two parts around ':' ("a:b" gives "a" and
            // "b"), and any further parts are ignored. The fallback stays empty. With no colon,
            // both stay empty, yet the open is still attempted below.
            String[] urls = url.split(":");
            if (urls.length > 1) {
                requestSendAnalytics("openLink_QQ", url);
                schemeUrl = configModel.getQQScheme(urls[0], urls[1]);
            }
        } else {
            // Unknown platforms answer the runtime at once without opening anything.
            finishOpenApp((int)requestID);
            return;
        }

        twoTiersOpenApp(requestID, schemeUrl, fallbackURL);
    }

    @Override
    public void requestOpenStore(long requestID, byte[] androidPackageName) {
        try {
            // The bytes are read as UTF-8 JSON. The store ID comes from its androidId field, which
            // optString returns as an empty string when absent.
            String packageName = new String(androidPackageName, "UTF-8");

            JSONObject jsonApp = new JSONObject(packageName);
            String packageNameStr = jsonApp.optString("androidId");

            String schemeUrl = configModel.getAppUrl(packageNameStr);

            delegate.openURL(requestID, RequestType.RequestTypeOpenStore, schemeUrl);
            requestSendAnalytics("openStore", packageNameStr);
        } catch (JSONException | UnsupportedEncodingException e) {
            // On a decoding or parse failure nothing is opened, so the request is answered here.
            handleError(e);

            finishOpenStore((int)requestID);
        }
    }

    @Override
    public void requestOpenReview(long requestID) {
        delegate.openURL(requestID, RequestType.RequestTypeOpenReview, configModel.getReviewUrl());
        requestSendAnalytics("openLink_Review", "");
    }

    @Override
    public void requestReview() {
        // no implement
    }

    @Override
    public void requestVibration(String type) {
        Vibrator v = (Vibrator) delegate.getContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Types other than weak and strong do not vibrate.
        long[] pattern;
        int[] amplitude;

        // pattern alternates off and on durations in ms, and amplitude gives the matching strength
        // from 0 to 255. weak is 25 ms at 127 and strong is 50 ms at 255, both with no initial
        // delay.
        switch (type) {
            case "weak":
                pattern = new long[] { 0, 25 };
                amplitude = new int[] { 0, 127 };
                break;

            case "strong":
                pattern = new long[] { 0, 50 };
                amplitude = new int[] { 0, 255 };
                break;

            default:
                return;
        }

        // VibrationEffect needs API 26. Older devices get the timing pattern without amplitudes.
        // -1 means the pattern does not repeat.
        if (Build.VERSION.SDK_INT >= 26) {
            v.vibrate(VibrationEffect.createWaveform(pattern, amplitude, -1));
        } else {
            v.vibrate(pattern, -1);
        }
    }

    @Override
    public void requestPurchase(long requestID, String productID) {
        requestSendAnalytics("shop_purchase_start", productID);
        shopService.purchaseProduct(
                productID,
                new ResolveCallback() {
                    @Override
                    public void invoke(Object data) {
                        // The store result's product IDs are mapped through the config and
                        // reported as a JSON array string. The credit refresh starts after the
                        // runtime has been answered.
                        JSONArray productIDs = configModel.mapIAPProducts(UserModel.extractProductIDs((JSONObject) data), true);

                        finishPurchase((int)requestID, true, productIDs.toString());
                        creditService.fetchCreditInfo();
                    }
                },
                new RejectCallback() {
                    @Override
                    public void invoke(String errorCode, String message, Object error) {
                        // A user cancel answers false at once. Any other error shows the
                        // no-network alert and answers false only when the alert's callback runs.
                        // Both paths log the error code as the analytics event.
                        if (errorCode.equals("E_USER_CANCELLED")) {
                            requestSendAnalytics(errorCode, productID);
                            finishPurchase((int)requestID, false, null);
                        } else {
                            requestSendAnalytics(errorCode, productID);
                            delegate.showAlert(
                                    localizeModel.getText("no_network_title"),
                                    localizeModel.getText("no_network_body"),
                                    new ResolveCallback() {
                                        @Override
                                        public void invoke(Object data) {
                                            finishPurchase((int)requestID, false, null);
                                        }
                                    }
                            );
                        }
                    }
                });
    }

    @Override
    public void requestRestorePurchases(long requestID) {
        RequesterImpl self = this;

        shopService.restorePurchases(
                new ResolveCallback() {
                    @Override
                    public void invoke(Object data) {
                        // A null result counts as failure. On success the reply to the runtime
                        // waits for the alert's callback, while the credit refresh starts right
                        // away.
                        if (data != null) {
                            final JSONArray productIDs = configModel.mapIAPProducts(UserModel.extractProductIDs((JSONObject) data), true);
                            self.delegate.showAlert(
                                    localizeModel.getText("restore_success_title"),
                                    localizeModel.getText("restore_success_body"),
                                    new ResolveCallback() {
                                        @Override
                                        public void invoke(Object data) {
                                            finishRestorePurchases((int)requestID, true, productIDs.toString());
                                        }
                                    }
                            );

                            creditService.fetchCreditInfo();
                        } else {
                            Log.w(TAG, "Empty result for restorePurchases");
                            self.failRestorePurchases(requestID);
                        }
                    }
                },
                new RejectCallback() {
                    @Override
                    public void invoke(String code, String message, Object error) {
                        Log.w(TAG, "Restore has failed" + error);
                        self.failRestorePurchases(requestID);
                    }
                }
        );
    }

    /**
     * Shared by the empty-result and rejected restore paths. It answers false only after the
     * failure alert's callback runs.
     */
    private void failRestorePurchases(long requestID) {
        delegate.showAlert(
                localizeModel.getText("restore_fail_title"),
                localizeModel.getText("restore_fail_body"),
                new ResolveCallback() {
                    @Override
                    public void invoke(Object data) {
                        finishRestorePurchases((int)requestID, false, null);
                    }
                }
        );
    }

    @Override
    public void requestAdsInitialize() {
        // Posted to the main looper, so the delegate's ad calls run on the UI thread whatever
        // thread the request arrives on. The two ad requests below do the same.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.startAds();
            }
        });
    }

    @Override
    public void requestInterstitialAds(long requestID, boolean force) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.showInterstitialAds(requestID);
            }
        });
    }

    @Override
    public void requestRewardedAds(long requestID, boolean needReward) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                delegate.showRewardedAds(requestID, needReward);
            }
        });
    }

    @Override
    public void requestSaveProgress(long requestID, byte[] state) {
        // A null or empty state encodes to an empty string, which deletes the progress key instead
        // of storing it. For example, a 3-byte state becomes one 4-character Base64 line.
        String data = "";

        if (state != null) {
            data = Base64.encodeToString(state, Base64.DEFAULT);
        }

        if (data.equals("")) {
            // dataが空文字列の場合は削除する
            try {
                KeyValueDB.remove("progress");
            } catch (Exception e) {
                handleError(e);
            }
        } else {
            // dataが空文字列でない場合は保存する
            try {
                KeyValueDB.set("progress", data);
            } catch (Exception e) {
                handleError(e);
            }
        }

        // The runtime is answered whether or not the store or delete succeeded, since both
        // failures are only logged.
        try {
            Mobile.respondSaveProgress(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void requestSavePermanent(long requestID, byte[] state) {
        // Same flow as requestSaveProgress, under the permanent key.
        String data = "";

        if (state != null) {
            data = Base64.encodeToString(state, Base64.DEFAULT);
        }

        if (data.equals("")) {
            // dataが空文字列の場合は削除する
            try {
                KeyValueDB.remove("permanent");
            } catch (Exception e) {
                handleError(e);
            }
        } else {
            // dataが空文字列でない場合は保存する
            try {
                KeyValueDB.set("permanent", data);
            } catch (Exception e) {
                handleError(e);
            }
        }

        try {
            Mobile.respondSavePermanent(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    @Override
    public void requestCreditPostPopup(long requestID) {
        delegate.showCreditPostPopup(requestID);
    }

    /**
     * Writes the bitmap to cache/images/image.png, replacing the previously shared image, and
     * returns a content URI for it from FileProvider. getUriForFile throws unless the authority
     * and path match a provider configured for the app. Every exception here is rethrown to the
     * caller.
     */
    private Uri getImageUri(Bitmap bitmap) throws Exception {
        // 共有するBitmapのキャッシュファイルを作成する
        Context context = delegate.getContext();

        try {
            File cachePath = new File(context.getCacheDir(), "images");
            cachePath.mkdirs();
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png");
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        // Rebuilds the same path the PNG was just written to.
        File imagePath = new File(context.getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");

        try {
            return FileProvider.getUriForFile(context, "com.pujiadev.apartmenteden.meta.fileprovider", newFile);
        } catch (Exception e) {
            e.printStackTrace();

            throw e;
        }
    }

    @Override
    public void requestShareImage(long requestID, String title, String body, byte[] image) {
        Intent shareIntent = new Intent();

        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, body);

        // imageが不在の場合はテキストのみ、imageが存在するなら作成をする
        // 画像の複数枚選択は未対応
        if (image != null && image.length > 0) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

            // 幅640にリサイズする
            int width = 640;
            // Keeps the aspect ratio at width 640, multiplying before dividing so integer division
            // loses less. For example, 1280x720 becomes 640x360, and narrower images are scaled
            // up.
            int height = bitmap.getHeight() * width / bitmap.getWidth();

            // false turns off bilinear filtering during the scale.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

            // 作成して共有をする
            Uri imageUri;

            try {
                imageUri = getImageUri(bitmap);
            } catch (Exception e) {
                // If the file or URI cannot be made, the request is answered and nothing is
                // shared.
                finishShareImage((int)requestID);
                return;
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.setType("image/png");
        } else {
            shareIntent.setType("text/plain");
        }

        // The finally block answers the runtime once the chooser is started. It also runs if
        // startActivity throws, and that exception still propagates.
        try {
            delegate.startActivity(Intent.createChooser(shareIntent, "Share"));
        } finally {
            finishShareImage((int)requestID);
        }
    }

    @Override
    public void requestChangeLanguage(long requestID, String lang) {
        if (localizeModel.getLanguage().equals(lang)) {
            // 言語変更をする必要が無い場合は終了する
            finishChangeLanguage((int)requestID);
            return;
        }

        // モデルに値を格納する
        localizeModel.setLanguage(lang);
        userModel.setLanguage(lang);

        // ゲーム側にresponseを送る
        finishChangeLanguage((int)requestID);
    }

    @Override
    public void requestTerminateGame() {
        // Kills this process outright, so activity callbacks such as onPause and onDestroy do not
        // run.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void requestSendAnalytics(String event, String param) {
        Bundle bundle = new Bundle();

        bundle.putString("value", param);

        if (event.equals("shop_open")){
            ShowPopupMessage("This is a title test", "This is a body test");
        }
    }

    private void ShowPopupMessage(String title,String body)
    {
        RequesterImpl self = this;
        // The dialog is built on the main looper because it must be shown on the UI thread. Its
        // button only dismisses it.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(self.delegate.getContext())
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // ボタンをクリックした時の挙動
                                    }
                                }).show();
            }
        });
    }

    /*
    ゲーム側に返却処理を行う群
     */
    public void finishPurchase(int requestID, Boolean result, String productList) {
        // result is unboxed, so a null result throws inside the try and is only logged. A true
        // result needs a non-null productList, whose bytes use the platform default charset.
        try {
            if (result) {
                Mobile.respondPurchase(requestID, result, productList.getBytes());
            } else {
                Mobile.respondPurchase(requestID, result, null);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Same shape as finishPurchase, for restore results.
     */
    public void finishRestorePurchases(int requestID, Boolean result, String productList) {
        try {
            if (result) {
                Mobile.respondRestorePurchases(requestID, result, productList.getBytes());
            } else {
                Mobile.respondRestorePurchases(requestID, result, null);
            }
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishPermanentSave(int requestID) {
        try {
            Mobile.respondSavePermanent(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishInterstitialAds(int requestID, boolean needReward) {
        try {
            Mobile.respondInterstitialAds(requestID, needReward);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishRewardedAds(int requestID, boolean needReward) {
        try {
            Mobile.respondRewardedAds(requestID, needReward);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishOpenURL(int requestID) {
        try {
            Mobile.respondOpenURL(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishOpenApp(int requestID) {
        try {
            Mobile.respondOpenApp(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishOpenStore(int requestID) {
        try {
            Mobile.respondOpenStore(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishOpenReview(int requestID) {
        try {
            Mobile.respondOpenReview(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishShareImage(int requestID) {
        try {
            Mobile.respondShareImage(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    public void finishChangeLanguage(int requestID) {
        try {
            Mobile.respondChangeLanguage(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Pushes one key/value pair into the runtime's platform data. Failures are only logged.
     */
    public void setPlatformDataWithKey(String key, String value) {
        try {
            Mobile.setPlatformData(key, value);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Takes the request ID as a long, unlike the int-based finish methods above.
     */
    public void finishCreditPostPopup(long requestID) {
        try {
            Mobile.respondCreditPostPopup(requestID);
        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Logs under the "Go Error" tag and swallows the exception, so every caller carries on after a
     * failed bridge call.
     */
    private void handleError(Exception e) {
        Log.e("Go Error", e.toString());
    }
}
