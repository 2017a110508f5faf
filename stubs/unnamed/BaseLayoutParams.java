// Stand-in for appcompat's ActionBar.LayoutParams.
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class BaseLayoutParams extends ViewGroup.MarginLayoutParams {
    public int gravity;

    public BaseLayoutParams(int gravity) {
        super(WRAP_CONTENT, MATCH_PARENT);
        this.gravity = gravity;
    }

    /**
     * Reads no layout_gravity, unlike the library.
     */
    public BaseLayoutParams(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseLayoutParams(ViewGroup.LayoutParams source) {
        super(source);
    }
}
