// Stand-in for the channel SDK's app utilities (outside code, not here): quitting ends the process.
package com.moogle.gwjniutils.gwcoreutils.apk;

import android.os.Process;

public class GWApkUtils {
    public static void execApplicationQuit() {
        Process.killProcess(Process.myPid());
    }
}
