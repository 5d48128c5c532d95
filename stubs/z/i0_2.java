/* Stand-in for the sign-in service's custom credential, the form an ID token arrives in. */
package z;

import android.os.Bundle;

public class i0_2 extends h_2 {
    public i0_2(String type, Bundle data) {
        super(type, data);
    }
}
