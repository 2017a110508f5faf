// Stand-in for appcompat's DrawableUtils.
package unnamed;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public final class DrawableUtils {
    public static final Rect EMPTY_RECT = new Rect();

    // The framework drawables of API 26 and later mutate safely.
    public static boolean canSafelyMutate(Drawable drawable) {
        return true;
    }
}
