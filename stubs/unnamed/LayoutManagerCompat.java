// Stand-in for recyclerview's RecyclerView.LayoutManager: child count and a child's position.
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public abstract class LayoutManagerCompat {
    public abstract int getChildCount();

    // The position of a child laid out in adapter order is its index in its parent.
    public static int getPosition(View view) {
        return ((ViewGroup) view.getParent()).indexOfChild(view);
    }
}
