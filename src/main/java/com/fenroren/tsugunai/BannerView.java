/*
 * A RelativeLayout whose ad unit setter, destroy and pause/resume hooks do nothing. Its private
 * loader logs and asks the ad extension fragment to show a banner.
 */
package com.fenroren.tsugunai;

import android.content.Context;
import android.util.Log;
import android.widget.RelativeLayout;

public class BannerView extends RelativeLayout {
    public BannerView(Context context) {
        super(context);
    }

    private void load() {
        Log.w("banner", "load");
        GameExtManager.getInstance().getAdExtensionFragment().showBannerAd();
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void destroy() {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
