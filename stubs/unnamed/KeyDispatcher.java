// Stand-in for core's KeyEventDispatcher.Component: the window's own key dispatch.
package unnamed;

import android.view.KeyEvent;

public interface KeyDispatcher {
    boolean superDispatchKeyEvent(KeyEvent event);
}
