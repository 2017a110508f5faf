// Stand-in for core's AccessibilityDelegateCompat: wraps a framework accessibility delegate.
package unnamed;

import android.view.View;

public class AccessibilityDelegateWrapper {
    public final View.AccessibilityDelegate platformDelegate = new DelegateAdapter();
}
