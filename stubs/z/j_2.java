/* Stand-in for the sign-in service's callback, which gets either a result or an error. */
package z;

public interface j_2<R, E> {
    void onResult(R result);

    void onError(E error);
}
