/*
 * Abstract base for an action mode: subclasses supply finish, invalidate, item actions and title
 * setters. A static observer set holds weak references to instances, and removeObserver, holding
 * the shared static lock, drops the given instance along with any entries whose referent was
 * collected.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class ActionModeBase {
    public static final Object lock = new Object ();
    public static final ObserverSet observers = new ObserverSet();

    public static void removeObserver(ActionModeBase observer) {
        synchronized (lock) {
            Iterator iterator = observers.iterator();
            // Drop the given observer and any that were already collected
            while (iterator.hasNext()) {
                // Each element is cast to WeakReference; get returns null once the instance has
                // been garbage collected.
                ActionModeBase referent = (ActionModeBase) ((WeakReference) iterator.next()).get();
                if (referent == observer || referent == null) {
                    iterator.remove();
                }
            }
        }
    }

    public abstract void finish();
    public abstract void invalidate();
    public abstract boolean performItemAction(int action);
    public abstract void setTitle(CharSequence title);
    public abstract void setTitleResource(int title);
}
