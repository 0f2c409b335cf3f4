package z;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the initializer of an outside library that the app's code does not name
 * (TMobileApplication calls it last in onCreate). Nothing here can be started, so it only notes
 * the call in the log.
 */
public final class a_2 {

    private a_2() {
    }

    public static void l(Context context) {
        Log.i("a_2", "outside library initializer called for " + context.getPackageName());
    }
}
