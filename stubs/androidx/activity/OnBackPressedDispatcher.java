// Stand-in for activity's OnBackPressedDispatcher: the callbacks it dispatches to.
package androidx.activity;

import java.util.ArrayDeque;

public final class OnBackPressedDispatcher {
    public final ArrayDeque onBackPressedCallbacks = new ArrayDeque();
}
