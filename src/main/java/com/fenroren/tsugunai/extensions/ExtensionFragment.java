package com.fenroren.tsugunai.extensions;

import android.app.Activity;
import android.util.Log;

import com.fenroren.tsugunai.GameExtManager;

/**
 * What the extension fragments share: each is bound to the manager's activity, initialized once and
 * told of the activity's lifecycle, which it logs.
 */
public abstract class ExtensionFragment {
    protected Activity activity;

    /**
     * Only the activity is kept, not the manager. It must be bound before initialize, because
     * AdExtensionFragment uses it there.
     */
    public void bind(GameExtManager manager, Activity activity) {
        this.activity = activity;
    }

    public void initialize() {
        log("initialize");
    }

    public void onStart() {
        log("onStart");
    }

    public void onStop() {
        log("onStop");
    }

    public void onPause() {
        log("onPause");
    }

    public void onResume() {
        log("onResume");
    }

    public void onDestory() {
        log("onDestory");
    }

    private void log(String event) {
        // Tagged with the subclass's simple name, so each fragment's lifecycle appears under its
        // own tag.
        Log.d(getClass().getSimpleName(), event);
    }
}
