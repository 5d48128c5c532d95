/* Stand-in for the games service's one-time start; the games service is not rebuilt here. */
package q3;

import android.content.Context;

public final class k_2 {
    static boolean initialized;

    private k_2() {}

    public static void a(Context context) {
        initialized = true;
    }
}
