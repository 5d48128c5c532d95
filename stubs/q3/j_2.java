/* Stand-in for the games service's entry point, which hands out the sign-in client once started. */
package q3;

import android.app.Activity;

public final class j_2 {
    private j_2() {}

    public static g_2 a(Activity activity) {
        if (!k_2.initialized) throw new IllegalStateException("games service not started");
        return new g_2();
    }
}
