// Stand-in for core's AccessibilityDelegateCompat.AccessibilityDelegateAdapter.
package unnamed;

import android.view.View;

public final class DelegateAdapter extends View.AccessibilityDelegate {
}
