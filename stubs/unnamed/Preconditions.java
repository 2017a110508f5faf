// Stand-in for the library's precondition failure.
package unnamed;

public final class Preconditions {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
