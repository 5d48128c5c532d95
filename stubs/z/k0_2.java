/* Stand-in for the sign-in service's answer, which holds the chosen credential. */
package z;

public final class k0_2 {
    private final h_2 credential;

    k0_2(h_2 credential) {
        this.credential = credential;
    }

    public h_2 a() {
        return credential;
    }
}
