// Stand-in for gomobile's go.Seq, the bridge between Java and the Go game runtime (not rebuilt):
// it only keeps the application context that the runtime would use.
package go;

import android.content.Context;

public abstract class Seq {
    private static Context context;

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }
}
