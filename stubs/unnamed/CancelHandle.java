// Stand-in for activity's Cancellable.
package unnamed;

public interface CancelHandle {
    void cancel();
}
