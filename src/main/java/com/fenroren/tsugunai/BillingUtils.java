/*
 * Shared singleton that keeps lists of pending promises under string keys and settles them in
 * bulk. Every promise under a key is resolved or rejected together, and the key is then removed,
 * so a later add for that key starts a fresh list. Play Billing response codes are turned into the
 * E_* error codes and the user-facing messages used in rejections. Each bulk method catches any
 * exception and only logs its message. The map is a plain HashMap with no locking.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import java.util.ArrayList;
import java.util.HashMap;

public class BillingUtils {

    private static final String TAG = "FenroRenUtils";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static BillingUtils instance = new BillingUtils();

    /**
     * Maps each key to the promises waiting on the same operation. A key exists from its first add
     * until it is settled.
     */
    private HashMap<String, ArrayList<Promise>> promises = new HashMap<>();

    public static BillingUtils getInstance() {
        return instance;
    }

    static public final String E_UNKNOWN = "E_UNKNOWN";
    static public final String E_SERVICE_ERROR = "E_SERVICE_ERROR";
    static public final String E_USER_CANCELLED = "E_USER_CANCELLED";
    static public final String E_USER_ERROR = "E_USER_ERROR";
    static public final String E_DEVELOPER_ERROR = "E_DEVELOPER_ERROR";
    static public final String E_ALREADY_OWNED = "E_ALREADY_OWNED";
    static public final String E_ITEM_UNAVAILABLE = "E_ITEM_UNAVAILABLE";
    static public final String E_REMOTE_ERROR = "E_REMOTE_ERROR";
    static public final String E_NETWORK_ERROR = "E_NETWORK_ERROR";
    static public final String E_NOT_PREPARED = "E_NOT_PREPARED";
    static public final String E_NOT_ENDED = "E_NOT_ENDED";
    static public final String E_BILLING_RESPONSE_JSON_PARSE_ERROR = "E_BILLING_RESPONSE_JSON_PARSE_ERROR";

    // responseCode is a Play Billing response code
    public void rejectPromiseWithBillingError(Promise promise, int responseCode) {
        // Several codes share one error code. SERVICE_UNAVAILABLE, BILLING_UNAVAILABLE and
        // FEATURE_NOT_SUPPORTED all map to E_SERVICE_ERROR, each with its own message. Unlisted
        // codes, OK included, fall through to E_UNKNOWN.
        switch (responseCode) {
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                promise.reject(E_SERVICE_ERROR, "The service is unreachable. This may be your internet connection, or the Play Store may be down.", null);
                break;
            case BillingResponseCode.SERVICE_DISCONNECTED:
                promise.reject(E_NETWORK_ERROR, "The service is disconnected (check your internet connection.)", null);
                break;
            case BillingResponseCode.USER_CANCELED:
                promise.reject(E_USER_CANCELLED, "Payment is Cancelled.", null);
                break;
            case BillingResponseCode.ITEM_UNAVAILABLE:
                promise.reject(E_ITEM_UNAVAILABLE, "That item is unavailable.", null);
                break;
            case BillingResponseCode.BILLING_UNAVAILABLE:
                promise.reject(E_SERVICE_ERROR, "Billing is unavailable. This may be a problem with your device, or the Play Store may be down.", null);
                break;
            case BillingResponseCode.DEVELOPER_ERROR:
                promise.reject(E_DEVELOPER_ERROR, "Google is indicating that we have some issue connecting to payment.", null);
                break;
            case BillingResponseCode.ERROR:
                promise.reject(E_UNKNOWN, "An unknown or unexpected error has occured. Please try again later.", null);
                break;
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                promise.reject(E_ALREADY_OWNED, "You already own this item.", null);
                break;
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                promise.reject(E_SERVICE_ERROR, "This feature is not available on your device.", null);
                break;
            default:
                // The message carries the numeric code and its name. For a code that
                // getBillingResponseCodeName does not list, the name is null, giving for example
                // "Purchase failed with code: 99(null)".
                promise.reject(E_UNKNOWN, "Purchase failed with code: " + responseCode + "(" + getBillingResponseCodeName(responseCode) + ")", null);
                break;
        }
    }

    /**
     * Creates the list lazily for a new key. A promise added twice is stored twice in the list.
     */
    public void addPromiseForKey(String key, Promise promise) {
        try {
            ArrayList<Promise> pendings;
            if (promises.containsKey(key)) {
                pendings = promises.get(key);
            } else {
                pendings = new ArrayList<>();
                promises.put(key, pendings);
            }
            pendings.add(promise);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public void resolvePromisesForKey(String key, Object args) {
        try {
            if (promises.containsKey(key)) {
                ArrayList<Promise> pendings = promises.get(key);
                // Removal follows the loop. If a resolve throws, the remaining promises stay
                // pending and the key stays in the map.
                for (Promise pending : pendings) {
                    pending.resolve(args);
                }
                promises.remove(key);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    public void rejectPromisesForKey(String key, String code, String message, Exception ex) {
        try {
            if (promises.containsKey(key)) {
                ArrayList<Promise> pendings = promises.get(key);
                for (Promise pending : pendings) {
                    pending.reject(code, message, ex);
                }
                promises.remove(key);
            }
        } catch (Exception error) {
            Log.e(TAG, error.getMessage());
        }
    }

    /**
     * Each pending promise gets its own rejection through rejectPromiseWithBillingError, so all of
     * them share the same code and message.
     */
    public void rejectPromisesWithBillingError(String key, int responseCode) {
        try {
            if (promises.containsKey(key)) {
                ArrayList<Promise> pendings = promises.get(key);
                for (Promise pending : pendings) {
                    rejectPromiseWithBillingError(pending, responseCode);
                }
                promises.remove(key);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Returns null for any code not listed, which the default rejection message then prints as
     * "null".
     */
    public String getBillingResponseCodeName(int responseCode) {
        switch (responseCode) {
            case BillingResponseCode.OK:
                return "OK";
            case BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingResponseCode.ERROR:
                return "ERROR";
            case BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
        }
        return null;
    }
}
