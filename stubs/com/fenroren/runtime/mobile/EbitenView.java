// Stand-in for the game runtime's view (an Ebiten engine, not rebuilt): a plain view of one solid
// colour where the game would draw. Resuming and suspending are logged under the tag "Mobile".
package com.fenroren.runtime.mobile;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

public class EbitenView extends ViewGroup {
    public EbitenView(Context context) {
        super(context);
        setBackgroundColor(0xFF1E3A5F);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void resumeGame() {
        Log.i("Mobile", "resumeGame()");
    }

    public void suspendGame() {
        Log.i("Mobile", "suspendGame()");
    }

    /**
     * The runtime reports a failed game update here; the stand-in's game never fails.
     */
    protected void onErrorOnGameUpdate(Exception e) {
    }
}
