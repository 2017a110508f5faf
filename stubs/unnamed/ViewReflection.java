// Stand-in for appcompat's ViewUtils: View.computeFitSystemWindows by reflection, or null.
package unnamed;

import android.graphics.Rect;
import android.view.View;

import java.lang.reflect.Method;

public final class ViewReflection {
    public static final Method computeFitSystemWindowsMethod;

    static {
        Method method;
        // Unlike appcompat's ViewUtils, this stub logs nothing when the lookup fails.
        try {
            method = View.class.getDeclaredMethod("computeFitSystemWindows", Rect.class, Rect.class);
            method.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            method = null;
        }
        computeFitSystemWindowsMethod = method;
    }
}
