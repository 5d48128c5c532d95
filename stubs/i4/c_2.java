/* Stand-in for the sign-in service's Google ID token credential, read from a credential's data. */
package i4;

import android.os.Bundle;

public final class c_2 {
    public static final String ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN";

    private final String idToken;

    private c_2(String idToken) {
        this.idToken = idToken;
    }

    public static c_2 c(Bundle data) {
        String idToken = data.getString(ID_TOKEN);
        if (idToken == null) throw new IllegalArgumentException("no ID token in the credential");
        return new c_2(idToken);
    }

    public String d() {
        return idToken;
    }
}
