// Stand-in for appcompat's ResourceManagerInternal.ResourceManagerHooks: which drawables get which tint.
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public abstract class TintHelper {
    public int[] controlNormalIds;
    public int[] controlActivatedIds;
    public int[] backgroundMultiplyIds;

    public abstract ColorStateList getTintListForResource(Context context, int resId);

    /**
     * Unlike appcompat's version, this stub neither mutates the drawable first nor swaps a null
     * mode for the default.
     */
    public static void setPorterDuffColorFilter(Drawable drawable, int color, PorterDuff.Mode mode) {
        drawable.setColorFilter(DrawableManager.getPorterDuffColorFilter(color, mode));
    }

    public static boolean arrayContains(int[] array, int value) {
        if (array != null) {
            for (int item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }
}
