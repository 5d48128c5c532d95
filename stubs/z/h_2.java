/* Stand-in for a credential of the sign-in service: a type string and its data. */
package z;

import android.os.Bundle;

public class h_2 {
    private final String type;
    private final Bundle data;

    public h_2(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public Bundle a() {
        return data;
    }

    public String b() {
        return type;
    }
}
