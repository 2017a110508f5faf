// Stand-in for activity's OnBackPressedCallback: the cancellables registered with it.
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DispatcherCallback {
    public final CopyOnWriteArrayList cancellables = new CopyOnWriteArrayList();
}
