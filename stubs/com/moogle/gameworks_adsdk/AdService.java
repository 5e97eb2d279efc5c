// Stand-in for the channel SDK's ad service (ads are not rebuilt): a rewarded video is a visible
// placeholder dialog with a close button, and the banner a visible placeholder strip in the 150 px
// that ContentView leaves below the game.
package com.moogle.gameworks_adsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdService {
    private static final int BANNER_HEIGHT = 150;

    private final Activity activity;
    private boolean videoLoaded;

    public AdService(Activity activity) {
        this.activity = activity;
    }

    public void loadVideo() {
        videoLoaded = true;
    }

    public boolean isVideoLoaded() {
        return videoLoaded;
    }

    /**
     * Shows the loaded video; onClosed runs once it was watched and closed.
     */
    public void showVideo(final Runnable onClosed) {
        videoLoaded = false;
        new AlertDialog.Builder(activity)
                .setTitle("Ad")
                .setMessage("Rewarded video")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClosed.run();
                    }
                })
                .show();
    }

    public void showBanner() {
        TextView banner = new TextView(activity);
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(0xFFFFD54F);
        activity.addContentView(banner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, BANNER_HEIGHT, Gravity.BOTTOM));
    }
}
