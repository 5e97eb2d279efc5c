package com.fenroren.tsugunai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenroren.credits.CreditsServer;

import java.net.BindException;

import org.junit.Test;

/**
 * Not a test: starts the app in its host, Robolectric, from MainActivity, and prints what the
 * screen shows and what the game was told. Run it with: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        CreditsServer server = null;
        try {
            server = new CreditsServer(8765);
        } catch (BindException alreadyRunning) {
            System.out.println("(using the credits server already on port 8765)");
        }
        start();
        Thread.sleep(500); // the credits arrive from the server
        idle(100);

        System.out.println("The screen:");
        print(activity.getWindow().getDecorView(), "  ");
        AlertDialog dialog = latestDialog();
        System.out.println("  over it, a dialog: " + title(dialog) + "  [" + button(dialog, DialogInterface.BUTTON_NEGATIVE)
                + "] [" + button(dialog, DialogInterface.BUTTON_POSITIVE) + "]");
        System.out.println("The game was told:");
        for (String call : told()) {
            System.out.println("  " + call);
        }
        if (server != null) server.stop();
    }

    private static CharSequence button(AlertDialog dialog, int which) {
        Button button = dialog.getButton(which);
        return button == null ? "" : button.getText();
    }

    private static void print(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + " at " + view.getLeft() + "," + view.getTop() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
