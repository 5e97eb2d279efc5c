/*
 * Hosts the game runtime inside an Android view and bridges it to the app's shop, credit, ad and
 * storage services. The constructor wires callbacks that push platform data to the runtime through
 * mRequester.setPlatformDataWithKey. The first onLayout measures the view in dp and calls runGame.
 * runGame posts a task to the main looper that loads the bundled project and asset files, the
 * stored saves, purchases, tags and boot config, and hands them all to Mobile.start. Ad shows and
 * URL opens record one pending request in waitingRequestID and waitingRequestType. Either an ad
 * close callback or resumeGame finishes that request and resets the ID to 0.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.fenroren.keyvaluedb.KeyValueDB;
import com.fenroren.runtime.mobile.EbitenView;
import com.fenroren.runtime.mobile.LocalStorage;
import com.fenroren.runtime.mobile.Mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class RuntimeView extends EbitenView implements ShopService.PriceUpdateDelegate {

    final static String TAG = "RuntimeView";
    /**
     * Static, so these flags outlive any one view in the process; isRuntimeInitialized becomes
     * true only after Mobile.start returns.
     */
    static boolean isRuntimeInitialized;
    /**
     * Guards runGame so that repeated layouts, or a second view, cannot start the runtime again.
     */
    static boolean isRunGameCalled;
    /**
     * Set by the first handleError call; later errors are still logged but leave it unchanged.
     */
    static boolean hasCrashed;

    /**
     * Chunk size of 16 KiB, used by both stream helpers below.
     */
    final static int BUFFER_SIZE = 16 * 1024;

    private final Object mutex = new Object();
    /**
     * 0.0 means the display density has not been read yet; pxToDp fills it on first use.
     */
    private double mDeviceScale = 0.0;
    private int mWidth;
    private int mHeight;
    RequesterImpl mRequester;
    CreditPostPopupController mCreditPostPopupController;
    private ConfigModel configModel;
    private UserModel userModel;
    private CreditService creditService;
    private ShopService shopService;
    private InterstitialAdsService interstitialAdsService;
    private RewardedAdsService rewardedAdsService;
    private Activity activity;
    private String bootupLanguage;
    /**
     * 0 means nothing is pending; a positive value is the runtime request ID awaiting an ad close
     * or a return to the app. A new request overwrites any earlier one.
     */
    private long waitingRequestID;
    private RequesterImpl.RequestType waitingRequestType;

    public RuntimeView(Activity activity, ConfigModel configModel, LocalizeModel localizeModel, UserModel userModel, CreditService creditService, ShopService shopService) {
        super(activity);

        this.activity = activity;
        this.configModel = configModel;
        this.userModel = userModel;
        this.creditService = creditService;
        this.shopService = shopService;

        // The requester is the channel for platform data and finish replies to the runtime; this
        // view registers as its delegate.
        mRequester = new RequesterImpl(configModel, localizeModel, userModel, creditService, shopService);
        mRequester.setDelegate(this);
        mCreditPostPopupController = new CreditPostPopupController(activity, localizeModel, this.userModel, this.creditService, this.shopService);

        this.bootupLanguage = localizeModel.getLanguage();

        // Registers this view as the PriceUpdateDelegate, so prices from syncPrices below reach
        // updatedIAPPrices.
        shopService.setDelegate(this);

        interstitialAdsService = new InterstitialAdsService(activity);
        interstitialAdsService.setAdUnitId(configModel.getInterstitialAdUnitID());
        interstitialAdsService.setOnClose(new InterstitialAdsService.OnClose() {
            @Override
            public void invoke(boolean rewarded) {
                // Reports a close only while a show is pending. If resumeGame has already finished
                // the request, the ID is 0 and the close is ignored. Zeroing it here stops
                // resumeGame from finishing the same request a second time.
                if (waitingRequestID > 0) {
                    interstitialAdsClosed(waitingRequestID, rewarded);
                    waitingRequestID = 0;
                    // Reload ads for the next show.
                    interstitialAdsService.loadAd();
                }
            }
        });
        interstitialAdsService.setOnLoaded(new InterstitialAdsService.OnLoad() {
            @Override
            public void invoke() {
                interstitialAdsLoaded();
            }
        });
        // Preloads an interstitial only when the player has not bought its removal.
        if (!shopService.isInterstitialAdsRemoved()) {
            interstitialAdsService.loadAd();
        }

        rewardedAdsService = new RewardedAdsService(activity);
        rewardedAdsService.setAdUnitId(configModel.getRewardedAdUnitID());
        rewardedAdsService.setOnClose(new RewardedAdsService.OnClose() {
            @Override
            public void invoke(boolean rewarded) {
                // Same pending-request handshake as the interstitial close handler above, but
                // reports through rewardedAdsClosed.
                if (waitingRequestID > 0) {
                    rewardedAdsClosed(waitingRequestID, rewarded);
                    waitingRequestID = 0;
                    // Reload ads for the next show.
                    rewardedAdsService.loadAd();
                }
            }
        });
        rewardedAdsService.setOnLoaded(new RewardedAdsService.OnLoad() {
            @Override
            public void invoke() {
                rewardedAdsLoaded();
            }
        });
        if (!shopService.isRewardedAdsRemoved()) {
            rewardedAdsService.loadAd();
        }

        // Each credits change rebuilds the full credit data and pushes it to the runtime.
        this.userModel.setOnCreditsUpdate(new UserModel.OnCreditsUpdate() {
            @Override
            public void invoke() {
                updateCredits();
            }
        });

        this.shopService.syncPrices();

        // Registered here so the storage is in place before runGame later calls Mobile.start.
        Mobile.setLocalStorage(new LocalStorageImpl());
    }

    /**
     * Reads the whole stream into memory in 16 KiB chunks; an empty stream yields an empty array.
     */
    private static byte[] inputStreamToByteArray(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[BUFFER_SIZE];
        int nRead;
        while ((nRead = stream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

    /**
     * Streams the asset file to the runtime chunk by chunk without holding it all. Full chunks are
     * passed as is, and the short last chunk is trimmed. For example, a 40 KiB file is sent as 16,
     * 16 and 8 KiB.
     */
    private static void appendAssetBytes(InputStream stream) throws IOException {
        byte[] data = new byte[BUFFER_SIZE];
        int nRead;

        while ((nRead = stream.read(data, 0, data.length)) != -1) {
            if (nRead == data.length) {
                Mobile.appendAssetBytes(data);
            } else {
                Mobile.appendAssetBytes(Arrays.copyOfRange(data, 0, nRead));
            }
        }
    }

    public void startActivity(Intent activityIntent) {
        activity.startActivity(activityIntent);
    }

    public void pressBackKey() {
        // The back key reaches the runtime only as a "backbutton" platform data flag.
        mRequester.setPlatformDataWithKey("backbutton", "true");
    }

    public void onStart() {
        // Before the runtime starts, initService shows the news popup itself, with true instead of
        // false.
        if (!isRuntimeInitialized) {
            return;
        }
        this.userModel.showNewsPopupIfNeeded(false);
    }

    @Override
    public void resumeGame() {
        super.resumeGame();
        // Returning to the app completes the pending request by its type. An interstitial is
        // always reported as successful. A rewarded ad reports whatever the ad service recorded.
        if (waitingRequestID > 0) {
            switch (waitingRequestType) {
                case RequestTypeOpenApp:
                    // IDs are held as long but narrowed to int for the requester.
                    mRequester.finishOpenApp((int) waitingRequestID);
                    break;
                case RequestTypeOpenURL:
                    mRequester.finishOpenURL((int) waitingRequestID);
                    break;
                case RequestTypeOpenStore:
                    mRequester.finishOpenStore((int) waitingRequestID);
                    break;
                case RequestTypeOpenReview:
                    mRequester.finishOpenReview((int) waitingRequestID);
                    break;
                case RequestTypeShowInterstitial:
                    interstitialAdsClosed(waitingRequestID, true);
                    interstitialAdsService.loadAd();
                    break;
                case RequestTypeShowRewarded:
                    rewardedAdsClosed(waitingRequestID, rewardedAdsService.isRewarded());
                    rewardedAdsService.loadAd();
                    break;
            }
            // Cleared so a late ad close callback does not report the same request again.
            waitingRequestID = 0;
        }
    }

    public void startAds() {
        rewardedAdsService.loadAd();
    }

    @Override
    protected void onErrorOnGameUpdate(final Exception e) {
        handleError(e);
    }

    private void handleError(final Exception e) {
        // Every error is logged, even after the crash flag is set.
        Log.e("Go Error", e.toString());
        if (hasCrashed) return;
        hasCrashed = true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The view size is converted to dp and rounded up, for example 1081 px at density 2.0
        // gives 540.5, which becomes 541. These fields are read when the posted runGame task runs.
        mWidth = (int) Math.ceil(pxToDp(right - left));
        mHeight = (int) Math.ceil(pxToDp(bottom - top));
        super.onLayout(changed, left, top, right, bottom);

        // Runs on every layout, but the isRunGameCalled flag lets only the first call take effect.
        runGame();
    }

    public void showAlert(String title, String body, ResolveCallback resolve){
        // Posted to the main looper so callers on any thread can show the dialog. It cannot be
        // cancelled, so resolve fires only through the positive button.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(RuntimeView.this.getContext())
                        .setTitle(title)
                        .setMessage(body)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                resolve.invoke(null);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        };
        mainHandler.post(myRunnable);
    }

    private void interstitialAdsLoaded() {
        mRequester.setPlatformDataWithKey("interstitial_ads_loaded", "true");
    }

    private void interstitialAdsClosed(long ID, boolean isOk) {
        // Narrows the ID to int and hands the result to the runtime.
        mRequester.finishInterstitialAds((int) ID, isOk);
    }

    private void rewardedAdsLoaded() {
        mRequester.setPlatformDataWithKey("rewarded_ads_loaded", "true");
    }

    private void rewardedAdsClosed(long ID, boolean isOk) {
        Log.w("rewardedAds", "333");
        mRequester.finishRewardedAds((int) ID, isOk);
    }

    public void showInterstitialAds(long ID) {
        // With interstitials removed, the request succeeds at once, and no ad or pending state is
        // involved.
        if (shopService.isInterstitialAdsRemoved()) {
            mRequester.finishInterstitialAds((int) ID, true);
            return;
        }
        waitingRequestID = ID;
        waitingRequestType = RequesterImpl.RequestType.RequestTypeShowInterstitial;
        interstitialAdsService.show();
    }

    public void showRewardedAds(long ID, boolean force) {
        // force shows the ad even when rewarded ads were removed by purchase.
        if (!force && shopService.isRewardedAdsRemoved()) {
            mRequester.finishRewardedAds((int) ID, true);
            return;
        }
        waitingRequestID = ID;
        waitingRequestType = RequesterImpl.RequestType.RequestTypeShowRewarded;
        rewardedAdsService.show();
    }

    @Override
    public void updatedIAPPrices(JSONObject prices) {
        // Prices are forwarded to the runtime as a JSON string under the "prices" key.
        mRequester.setPlatformDataWithKey("prices", prices.toString());
    }

    private void updateCredits() {
        // Sent as {"sections": [...]}. If building the JSON fails, it is logged and nothing is
        // sent.
        JSONArray creditData = creditService.generateFullCredits();
        JSONObject dataForEbitenRunner = new JSONObject();
        try {
            dataForEbitenRunner.put("sections", creditData);
            mRequester.setPlatformDataWithKey("credits", dataForEbitenRunner.toString());
        } catch (Exception e) {
            Log.e(TAG, "Failed to create credit data");
        }
    }

    public void showCreditPostPopup(long ID) {
        // The runtime request finishes only when the popup resolves.
        mCreditPostPopupController.show(new ResolveCallback() {
            @Override
            public void invoke(Object _value) {
                mRequester.finishCreditPostPopup(ID);
            }
        });
    }

    /**
     * Used for app, URL, store and review opens. Completion is reported from resumeGame when the
     * user comes back, with the type choosing the matching finish call.
     */
    public void openURL(long ID, RequesterImpl.RequestType type, String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        waitingRequestID = ID;
        waitingRequestType = type;
    }

    public void canOpenURL(String url, ResolveCallback resolve, RejectCallback reject) {
        // A null or empty URL is rejected before it is parsed.
        if (url == null || url.isEmpty()) {
            reject.invoke("invalid_url", "Invalid URL: " + url, null);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Resolves true or false by whether any installed activity can handle the URL. Only
            // exceptions lead to a reject.
            boolean canOpen = intent.resolveActivity(activity.getPackageManager()) != null;
            resolve.invoke(canOpen);
        } catch (Exception e) {
            reject.invoke("unknown", "Could not check if URL '" + url + "' can be opened: " + e.getMessage(), e);
        }
    }

    private void initService() {
        // Runs 100 ms after Mobile.start, on the main looper.
        updateCredits();
        this.userModel.showNewsPopupIfNeeded(true);
        GameExtManager.getInstance().getAdExtensionFragment().showBannerAd();
    }

    private void runGame() {
        // This runGame must be called only once.
        if (isRunGameCalled) {
            return;
        }
        isRunGameCalled = true;

        final AssetManager assetManager = getContext().getAssets();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Each input is loaded in its own try, so a failure leaves only that piece null
                // and the runtime still starts with the rest.
                byte[] projectData = null;
                try {
                    InputStream stream = assetManager.open("data/project.msgpack");
                    projectData = inputStreamToByteArray(stream);
                    stream.close();
                } catch (Exception e) {
                    handleError(e);
                }

                // The outer try also catches failures from Mobile.start and the steps after it.
                try {
                    try {
                        InputStream stream = assetManager.open("data/assets.msgpack");
                        appendAssetBytes(stream);
                        stream.close();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] progressData = null;
                    try {
                        // Saves are kept as Base64 text under "progress"; a missing key leaves
                        // progressData null.
                        String data = KeyValueDB.get("progress", null);
                        if (data != null) {
                            progressData = Base64.decode(data, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] permanentData = null;
                    try {
                        // Same as progress, but for the "permanent" key.
                        String data = KeyValueDB.get("permanent", null);
                        if (data != null) {
                            permanentData = Base64.decode(data, Base64.DEFAULT);
                        }
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] IAPData = null;
                    try {
                        // Current purchases are mapped to products and encoded with the platform
                        // default charset.
                        IAPData = configModel
                                .mapIAPProducts(RuntimeView.this.userModel.getPurchases(), true)
                                .toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] tagData = null;
                    try {
                        tagData = configModel.getTags().toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    byte[] bootUpConfigData = null;
                    try {
                        JSONObject bootUpConfig = new JSONObject();
                        bootUpConfig.put("lang", bootupLanguage);
                        bootUpConfig.put("news_url", configModel.getNewsUrl());
                        bootUpConfig.put("privacy_policy_url", configModel.getPrivacyPolicyUrl());
                        bootUpConfigData = bootUpConfig.toString().getBytes();
                    } catch (Exception e) {
                        handleError(e);
                    }

                    // Any input that failed to load is passed as null. Storage comes from
                    // LocalStorageImpl registered in the constructor, and the last argument is the
                    // app cache directory.
                    Mobile.start(mWidth, mHeight, mRequester, projectData, progressData, permanentData, IAPData, tagData, bootUpConfigData, getContext().getCacheDir().getAbsolutePath());
                    // Set only after start returns, so onStart ignores calls made before the
                    // runtime is running.
                    RuntimeView.isRuntimeInitialized = true;

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            RuntimeView.this.initService();
                        }
                    };
                    mainHandler.postDelayed(myRunnable, 100);
                    // Reports the language chosen at construction time, even if it has changed
                    // since.
                    mRequester.requestSendAnalytics("bootup_language", bootupLanguage);
                } catch (Exception e) {
                    handleError(e);
                }
            }
        };
        mainHandler.post(myRunnable);
    }

    private double pxToDp(double px) {
        // Density is read once and cached; every later call divides by it. For example, 300 px at
        // density 3.0 gives 100 dp.
        if (this.mDeviceScale == 0.0) {
            this.mDeviceScale = getResources().getDisplayMetrics().density;
        }
        return px / this.mDeviceScale;
    }

    /**
     * Backs the runtime's key-value storage with KeyValueDB, converting between byte arrays and
     * UTF-8 strings.
     */
    class LocalStorageImpl implements LocalStorage {
        @Override
        public byte[] get(String key) {
            try {
                String value = KeyValueDB.get(key, null);
                // A missing key and a failed read both return null, so the runtime cannot tell
                // them apart.
                if (value == null) {
                    return null;
                }
                return value.getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                handleError(e);
                return null;
            }
        }

        @Override
        public void set(String key, byte[] value) {
            try {
                // Failures are logged through handleError and not passed back to the runtime.
                KeyValueDB.set(key, new String(value, StandardCharsets.UTF_8));
            } catch (Exception e) {
                handleError(e);
            }
        }
    }
}
