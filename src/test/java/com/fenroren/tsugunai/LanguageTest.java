/*
 * Checks that a language change switches the shown texts at once and is kept as the boot language
 * for the next start, and that LocalizeModel falls back from a full code to its language part and
 * then to English.
 */
package com.fenroren.tsugunai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The language the game asks for is used for the texts and at the next start. */
public class LanguageTest extends AppTestBase {
    @Test
    public void changedLanguageSwitchesTextsAndIsTheNextBootLanguage() throws Exception {
        start();
        requester().requestChangeLanguage(30, "ja");
        assertEquals("respondChangeLanguage(30)", told("respondChangeLanguage"));

        requester().requestRestorePurchases(31);
        // The restore failure dialog's title is checked in Japanese, which proves the change took
        // effect.
        await(() -> latestDialog().isShowing() && "復元に失敗しました".equals(title(latestDialog())));

        restart();
        assertTrue(told("start("), told("start(").contains("{\"lang\":\"ja\","));
    }

    @Test
    public void textFallsBackToTheLanguageThenEnglish() {
        start();
        // Built afresh from the device language, en-US; zh-CN falls back to zh, and fr, which has
        // no entry, falls back to English.
        LocalizeModel texts = new LocalizeModel(new ActivityManager(activity, ""));
        assertEquals("en-US", texts.getLanguage());
        assertEquals("Connecting...", texts.getText("connecting"));
        texts.setLanguage("zh-CN");
        assertEquals("连接中...", texts.getText("connecting"));
        texts.setLanguage("fr");
        assertEquals("Connecting...", texts.getText("connecting"));
    }
}
