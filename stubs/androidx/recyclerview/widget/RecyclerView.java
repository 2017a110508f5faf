// Stand-in for recyclerview's RecyclerView: its public scroll measures.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

/**
 * The measures come from View's own scroll and size, not from a layout manager.
 */
public class RecyclerView extends View {
    public RecyclerView(Context context) {
        super(context);
    }

    @Override
    public int computeHorizontalScrollOffset() {
        return super.computeHorizontalScrollOffset();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
}
