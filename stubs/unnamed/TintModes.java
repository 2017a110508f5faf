// Stand-in for appcompat's default tint mode.
package unnamed;

import android.graphics.PorterDuff;

public final class TintModes {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;
}
