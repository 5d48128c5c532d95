/* Stand-in for the sign-in service's error when the request was cancelled. */
package a0;

public class g_2 extends i_2 {
    public g_2(String message) {
        super(message);
    }
}
