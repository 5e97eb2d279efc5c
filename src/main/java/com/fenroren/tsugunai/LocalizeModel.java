package com.fenroren.tsugunai;

import org.json.JSONObject;

/**
 * Texts from localize.json in assets, each key holding its text per language code ("en", "ja",
 * "zh"), in the language that was set, at first the device's.
 */
public class LocalizeModel {
    private JSONObject texts;
    private String language;

    LocalizeModel(ActivityManager amp) {
        this.texts = amp.loadJSONObject("localize.json");
        this.language = amp.getCurrentLanguage();
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Looks the language code up, then its first part ("ja-JP" gives "ja"), then English.
     */
    public String getText(String key) {
        // The key must be in localize.json. optJSONObject returns null for a missing key, and the
        // next line would throw.
        JSONObject text = texts.optJSONObject(key);
        String english = text.optString("en");
        // "zh-CN" has no entry of its own, so "zh" is used. "fr" has neither, so the English text
        // is used. A key with no English text gives "".
        return text.optString(language, text.optString(language.split("-")[0], english));
    }
}
