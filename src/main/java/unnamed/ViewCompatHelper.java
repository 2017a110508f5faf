/*
 * Static view helpers: a per-view animation registry, a fallback dispatcher for unhandled key
 * events on platforms before API 28, and reflective access to a view's accessibility delegate. The
 * key dispatcher keeps one instance per host view in a view tag. On each key down it rebuilds the
 * set of views that registered unhandled-key listeners, together with their ancestors, before
 * looking for a target.
 */
package unnamed;

import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.obdalin.timelog.activation.R;

public abstract class ViewCompatHelper {
    public static Field accessibilityDelegateField;
    public static boolean accessibilityDelegateUnavailable;
    /**
     * Weak keys let a view be garbage collected while it has an entry; the map is created lazily
     * on first use.
     */
    public static WeakHashMap<View, ViewAnimation> viewAnimations;

    static {

        new AtomicInteger(1);
        viewAnimations = null;
        accessibilityDelegateUnavailable = false;

        new WeakHashMap<>();
    }

    public static ViewAnimation getViewAnimation(View view) {
        if (viewAnimations == null) {
            viewAnimations = new WeakHashMap();
        }

        // Returns the same ViewAnimation for repeated calls on one view, so a later cancel reaches
        // the animation started earlier.
        ViewAnimation result = viewAnimations.get(view);

        if (result == null) {
            result = new ViewAnimation();
            result.viewRef = new WeakReference<View>(view);
            viewAnimations.put(view, result);
        }

        return result;
    }

    public static boolean dispatchUnhandledKeyEvent(View host, KeyEvent event) {
        // From API 28 the platform dispatches unhandled key events itself, so this path reports
        // nothing handled.
        if (Build.VERSION.SDK_INT >= 28) {
            return false;
        }

        // The dispatcher is cached on the host through a view tag, so its captured keys survive
        // between events.
        UnhandledKeyDispatcher dispatcher = (UnhandledKeyDispatcher) host.getTag(R.id.tag_unhandled_key_event_manager);
        if (dispatcher == null) {
            dispatcher = new UnhandledKeyDispatcher();
            dispatcher.attachedViews = null;
            dispatcher.capturedKeys = null;
            dispatcher.rootReference = null;
            host.setTag(R.id.tag_unhandled_key_event_manager, dispatcher);
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (dispatcher.attachedViews != null) {
                dispatcher.attachedViews.clear();
            }
            ArrayList<WeakReference<View>> viewsWithListeners = UnhandledKeyDispatcher.viewsWithListeners;
            if (!viewsWithListeners.isEmpty()) {
                synchronized (viewsWithListeners) {
                    if (dispatcher.attachedViews == null) {
                        dispatcher.attachedViews = new WeakHashMap<>();
                    }
                    // Iterates from the end so removing a cleared reference doesn't shift entries
                    // not yet visited; with three entries where index 1 is cleared, indices 2, 1
                    // and 0 are visited and only 1 is removed.
                    for (int i = viewsWithListeners.size() - 1; i >= 0; i--) {
                        View view = viewsWithListeners.get(i).get();
                        if (view == null) {
                            viewsWithListeners.remove(i);
                        } else {
                            dispatcher.attachedViews.put(view, Boolean.TRUE);
                            // Ancestors are added up to the first parent that is not a View, such
                            // as the view root.
                            for (ViewParent parent = view.getParent();
                                 parent instanceof View; parent = parent.getParent()) {
                                dispatcher.attachedViews.put((View) parent, Boolean.TRUE);
                            }
                        }
                    }
                }
            }
        }

        View target = dispatcher.findUnhandledKeyTarget(host);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final int keyCode = event.getKeyCode();
            // Modifier keys such as Shift are never recorded; for other keys the target is
            // remembered by key code, held weakly so the record doesn't keep the view alive.
            if (target != null && !KeyEvent.isModifierKey(keyCode)) {
                if (dispatcher.capturedKeys == null) {
                    dispatcher.capturedKeys = new SparseArray<>();
                }
                dispatcher.capturedKeys.put(keyCode, new WeakReference<View>(target));
            }
        }
        // The result only says whether a target was found on this call.
        if (target != null) {
            return true;
        }
        return false;
    }

    public static View.AccessibilityDelegate getAccessibilityDelegate(View view) {
        // Once reflection fails, the flag stays set and every later call returns null without
        // retrying.
        if (!accessibilityDelegateUnavailable) {
            if (accessibilityDelegateField == null) {
                try {
                    // The private field is looked up once and cached in the static field for
                    // reuse.
                    accessibilityDelegateField = View.class.getDeclaredField("mAccessibilityDelegate");
                    accessibilityDelegateField.setAccessible(true);
                } catch (Throwable t) {
                    accessibilityDelegateUnavailable = true;
                    return null;
                }
            }
            try {
                Object result = accessibilityDelegateField.get(view);
                // A field holding null or anything other than a platform AccessibilityDelegate
                // yields null.
                if (result instanceof View.AccessibilityDelegate) {
                    return (View.AccessibilityDelegate) result;
                }
            } catch (Throwable t) {
                accessibilityDelegateUnavailable = true;
                return null;
            }
        }
        return null;
    }
	
	public static void setAccessibilityDelegate(View v, AccessibilityDelegateWrapper delegate) {
	    // Clearing a delegate that is currently a DelegateAdapter installs a fresh wrapper's
	    // platform delegate instead of null.
	    if (delegate == null && (getAccessibilityDelegate(v) instanceof DelegateAdapter)) {
	        delegate = new AccessibilityDelegateWrapper();
	    }
	    v.setAccessibilityDelegate(delegate == null ? null : delegate.platformDelegate);
	}

}
