// Stand-in for the library's argument check helper.
package unnamed;

public final class Errors {

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
