// Stand-in for recyclerview's RecyclerView.LayoutParams.
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class LayoutParamsBase extends ViewGroup.MarginLayoutParams {
    public LayoutParamsBase(int width, int height) {
        super(width, height);
    }

    public LayoutParamsBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LayoutParamsBase(ViewGroup.LayoutParams source) {
        super(source);
    }

    public LayoutParamsBase(ViewGroup.MarginLayoutParams source) {
        super(source);
    }
}
