// Stand-in for appcompat's ThemeUtils: theme colours by attribute.
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

public final class ThemeUtils {
    public static int getThemeAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    // The colour at the theme's disabled alpha.
    public static int getMutedThemeAttrColor(Context context, int attr) {
        int color = getThemeAttrColor(context, attr);
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        try {
            return (color & 0xFFFFFF) | (Math.round(Color.alpha(color) * a.getFloat(0, 1f)) << 24);
        } finally {
            a.recycle();
        }
    }
}
