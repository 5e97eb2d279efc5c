// Stand-in for the KeyValueDB library (outside code, not here): a working key-value store kept in
// the app's SharedPreferences, so what is set persists across starts.
package com.fenroren.keyvaluedb;

import android.content.Context;
import android.content.SharedPreferences;

public class KeyValueDB {
    private static SharedPreferences store;

    public static void init(Context context) {
        store = context.getSharedPreferences("keyvaluedb", Context.MODE_PRIVATE);
    }

    public static String get(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }

    public static void set(String key, String value) {
        store.edit().putString(key, value).commit();
    }

    public static void remove(String key) {
        store.edit().remove(key).commit();
    }
}
