/*
 * Gives the rest of the app access to the host Activity: its package name, the locale's country
 * and language tag, JSON files from the APK assets, and whether an active network is connected.
 * The asset loaders do not throw on a read or parse failure. They log it and return an empty JSON
 * object or array, so callers get an empty container instead of an exception. Purchase events are
 * only written to the log as a warning, and resume does nothing.
 */
package com.fenroren.tsugunai;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the host Activity for package name, locale, bundled asset JSON and connectivity queries;
 * tenjinAPIKey is accepted but not stored.
 */
public class ActivityManager {
    final String TAG = "ActivityManager";

    private Activity activity;

    public ActivityManager(Activity activity, String tenjinAPIKey) {
        this.activity = activity;
    }

    public String getPckageName() {
        return this.activity.getPackageName();
    }

    /**
     * The country comes from the configuration locale and is an empty string when that locale has
     * no region.
     */
    public String getCurrentCountry() {
        Locale local = this.activity.getResources().getConfiguration().locale;
        return local.getCountry();
    }

    public String getCurrentLanguage() {
        Locale local = this.activity.getResources().getConfiguration().locale;
        String code;
        // From API 21 the locale's BCP 47 tag is used. Older releases build the language plus an
        // optional "-COUNTRY", so en with US gives "en-US" and en alone gives "en".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            code = local.toLanguageTag();
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(local.getLanguage());
            if (local.getCountry() != null && !local.getCountry().isEmpty()) {
                builder.append("-");
                builder.append(local.getCountry());
            }
            code = builder.toString();
        }

        return code;
    }

    public JSONObject loadJSONObject(String fileName) {
        try {
            InputStream is = this.activity.getAssets().open(fileName);

            // The whole asset is read into one buffer sized by available(), then decoded as UTF-8
            // and parsed.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String str = new String(buffer, "UTF-8");
            return new JSONObject(str);
        } catch (IOException ex) {
            Log.v(TAG, "Failed to load: " + ex.toString());
            return new JSONObject();
        } catch (JSONException ex) {
            Log.v(TAG, "Failed to parse JSON: " + ex.toString());
            return new JSONObject();
        }
    }

    /**
     * Follows the same read path as loadJSONObject but parses a top-level array. Any failure
     * yields an empty array.
     */
    public JSONArray loadJSONArray(String fileName) {
        try {
            InputStream is = this.activity.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            String str = new String(buffer, "UTF-8");
            return new JSONArray(str);
        } catch (IOException ex) {
            Log.v(TAG, "Failed to load: " + ex.toString());
            return new JSONArray();
        } catch (JSONException ex) {
            Log.v(TAG, "Failed to parse JSON: " + ex.toString());
            return new JSONArray();
        }
    }

    public void sendPurchaseEvent(String productId, String currency, double revenue, String purchaseData, String signature) {
        Log.w(TAG, String.format("Tenjin Transaction %s, %s, %.2f, %s, %s", productId, currency, revenue, purchaseData, signature));
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Returns false when there is no active network, and true only when the active one reports
        // connected.
        return (networkInfo != null && networkInfo.isConnected());
    }

    public void resume() {
    }
}
