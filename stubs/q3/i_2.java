/* Stand-in for the games service's sign-in result: whether the player is signed in. */
package q3;

public final class i_2 {
    private final boolean authenticated;

    i_2(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean a() {
        return authenticated;
    }
}
