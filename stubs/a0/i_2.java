/* Stand-in for the sign-in service's credential error, the base of the errors it answers. */
package a0;

public class i_2 extends Exception {
    public i_2(String message) {
        super(message);
    }
}
