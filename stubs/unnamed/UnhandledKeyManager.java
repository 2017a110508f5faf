// Stand-in for core's ViewCompat.UnhandledKeyEventManager: the per-view state of unhandled-key dispatch.
package unnamed;

import android.util.SparseArray;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

public final class UnhandledKeyManager {
    public WeakHashMap listenerViews;
    public SparseArray capturedKeys;
    public Reference lastEvent;
}
