// Stand-in for core's OnUnhandledKeyEventListener call, which the minifier reduced to a static call.
package unnamed;

public final class UnhandledKeyCallback {
    public static void call() {
    }
}
