// Stand-in for the channel SDK's Elysium entry point (outside code, not here): a key press handed
// to it quits the game.
package com.moogle.gameworks_payment_java;

import android.view.KeyEvent;

import com.moogle.gwjniutils.gwcoreutils.apk.GWApkUtils;

public class Elysium {
    public static void onKeyDown(int keyCode, KeyEvent event) {
        GWApkUtils.execApplicationQuit();
    }
}
