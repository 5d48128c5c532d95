/* Stand-in for the sign-in service's error when it has no credential to offer. */
package a0;

public class n_2 extends i_2 {
    public n_2(String message) {
        super(message);
    }
}
