// Stand-in for core's WindowInsetsCompat: holds the framework WindowInsets.
package unnamed;

import android.view.WindowInsets;

public final class InsetsHolder {
    public final WindowInsets insets;

    public InsetsHolder(WindowInsets insets) {
        this.insets = insets;
    }
}
