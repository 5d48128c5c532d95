/* Stand-in for the sign-in service's Google ID option: the server client id the token is for. */
package i4;

public final class b_2 {
    private final String serverClientId;

    private b_2(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public String b() {
        return serverClientId;
    }

    public static final class a_2 {
        private final String serverClientId;

        public a_2(String serverClientId) {
            this.serverClientId = serverClientId;
        }

        public b_2 a() {
            return new b_2(serverClientId);
        }
    }
}
