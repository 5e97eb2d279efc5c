package com.fenroren.tsugunai;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would and reads what the game was told from the runtime stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** Each test is a new process: the runtime and the extension manager start afresh. */
    @Before
    public void newProcess() throws Exception {
        // Static flags outlive a test within one JVM, so they are reset to what a new process
        // starts with.
        RuntimeView.isRunGameCalled = false;
        RuntimeView.isRuntimeInitialized = false;
        RuntimeView.hasCrashed = false;
        // Clearing the singleton by reflection makes the next start build a new GameExtManager,
        // bound to the new activity.
        Field instance = GameExtManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Launches MainActivity; its first layout starts the runtime, and 100 ms later initService runs. */
    protected MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // 200 ms of looper time covers the 100 ms delay before initService.
        idle(200);
        return activity;
    }

    protected MainActivity start() {
        return start(null);
    }

    /** A later start in a new process, with what KeyValueDB kept. */
    protected MainActivity restart() throws Exception {
        newProcess();
        // Logs are cleared so told() sees only this start's calls; what KeyValueDB stored is kept.
        ShadowLog.clear();
        return start();
    }

    protected static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs what falls due; idle(0) runs
        // only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected ContentView contentView() {
        return (ContentView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected RuntimeView runtimeView() {
        return (RuntimeView) contentView().getChildAt(0);
    }

    protected RequesterImpl requester() {
        return runtimeView().mRequester;
    }

    /** Every call the game was told, as "name(arg, ...)". */
    protected static List<String> told() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Mobile")) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** The last call the game was told whose text starts with prefix, or null. */
    protected static String told(String prefix) {
        String found = null;
        for (String call : told()) {
            // Later matches replace earlier ones, so the newest call wins.
            if (call.startsWith(prefix)) found = call;
        }
        return found;
    }

    /** Runs the main looper until background work has made condition true. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 10 ms looper time plus 25 ms real sleep, about 5 s of wall time.
        // That gives threads such as HttpGet's time to finish and post back.
        for (int i = 0; i < 200; i++) {
            idle(10);
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("condition not met in time");
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    protected static void press(AlertDialog dialog, int button) {
        // Idles after the click so the dialog's handlers and dismissal have run when press
        // returns.
        dialog.getButton(button).performClick();
        idle(0);
    }

    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in owner's own class, not in its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
