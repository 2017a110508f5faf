// Stand-in for recyclerview's FastScroller: the scrollbar state its scroll listener updates.
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollbarController {
    public RecyclerView recyclerView;
    public int scrollbarMinimumRange;
    public int viewHeight;
    public int viewWidth;
    public int state;
    public int verticalThumbCenterY;
    public int verticalThumbHeight;
    public int horizontalThumbCenterX;
    public int horizontalThumbWidth;
    public boolean needVerticalScrollbar;
    public boolean needHorizontalScrollbar;

    public void setState(int state) {
        this.state = state;
        recyclerView.invalidate();
    }
}
