/*
 * Searches a view tree for the view that should receive an unhandled key event.
 * findUnhandledKeyTarget only descends into views present in attachedViews and tries children from
 * last to first. It then reads the listener list stored on the view under
 * tag_unhandled_key_listeners; when no child yields a target, it returns null.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

import net.obdalin.timelog.activation.R;

public final class UnhandledKeyDispatcher {
    public static final ArrayList viewsWithListeners = new ArrayList();
    /**
     * While this map is null or lacks the view, findUnhandledKeyTarget returns null at once
     * without looking at children.
     */
    public WeakHashMap attachedViews;
    public SparseArray capturedKeys;
    public WeakReference rootReference;

    public final View findUnhandledKeyTarget(View view) {
        WeakHashMap attached = this.attachedViews;
        if (attached != null && attached.containsKey(view)) {
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;

                // Children are searched from the last to the first
                for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                    // The first non-null result wins, so children with a higher index, which draw
                    // on top, take priority.
                    View found = findUnhandledKeyTarget(vg.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }

            ArrayList listeners = (ArrayList) view.getTag(R.id.tag_unhandled_key_listeners);
            if (listeners != null) {
                int last = listeners.size() - 1;
                // An empty listener list is treated the same as no list.
                if (last >= 0) {
                    Failures.fail();
                }
            }
        }

        return null;
    }
}
