/*
 * Sets up the key-value store when the process starts, before any activity runs. Resume and Pause
 * do nothing.
 */
package com.fenroren.tsugunai;

import android.app.Application;

import com.fenroren.keyvaluedb.KeyValueDB;

public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        KeyValueDB.init(this);
    }

    public void Resume() {

    }
    public void Pause() {

    }
}
