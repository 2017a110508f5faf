/*
 * Scroll listener that recomputes a scrollbar controller's geometry after each scroll. It decides
 * whether each axis needs a scrollbar, sizes and positions the thumbs, and moves the controller
 * into state 0 when neither axis needs one, or state 1 otherwise.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public final class FastScrollerScrollListener extends RecyclerViewAttacher {
    public final ScrollbarController scroller;

    public FastScrollerScrollListener(ScrollbarController scroller) {
        this.scroller = scroller;
    }

    @Override
    public final void onScrolled(RecyclerView recyclerView) {
        int computeHorizontalScrollOffset = recyclerView.computeHorizontalScrollOffset();
        int computeVerticalScrollOffset = recyclerView.computeVerticalScrollOffset();
        ScrollbarController fastScroller = scroller;
        int minRange = fastScroller.scrollbarMinimumRange;
        int computeVerticalScrollRange = fastScroller.recyclerView.computeVerticalScrollRange();
        int height = fastScroller.viewHeight;
        // An axis needs a bar only when the content is longer than the view and the view is at
        // least the controller's minimum range.
        if (computeVerticalScrollRange - height <= 0 || height < minRange) {
            fastScroller.needVerticalScrollbar = false;
        } else {
            fastScroller.needVerticalScrollbar = true;
        }
        int computeHorizontalScrollRange = fastScroller.recyclerView.computeHorizontalScrollRange();
        int width = fastScroller.viewWidth;
        if (computeHorizontalScrollRange - width <= 0 || width < minRange) {
            fastScroller.needHorizontalScrollbar = false;
        } else {
            fastScroller.needHorizontalScrollbar = true;
        }
        boolean needVertical = fastScroller.needVerticalScrollbar;
        if (!needVertical && !fastScroller.needHorizontalScrollbar) {
            if (fastScroller.state != 0) {
                fastScroller.setState(0);
                return;
            }
            return;
        }
        if (needVertical) {
            // Thumb center and length scale the view by its share of the content. With height
            // 1000, range 4000 and offset 1000: center (500 + 1000) * 1000 / 4000 = 375, length
            // min(1000, 1000000 / 4000) = 250.
            fastScroller.verticalThumbCenterY = (int) (((height * 0.5f) + computeVerticalScrollOffset) * height / computeVerticalScrollRange);
            fastScroller.verticalThumbHeight = Math.min(height, (height * height) / computeVerticalScrollRange);
        }
        if (fastScroller.needHorizontalScrollbar) {
            fastScroller.horizontalThumbCenterX = (int) (((width * 0.5f) + computeHorizontalScrollOffset) * width / computeHorizontalScrollRange);
            fastScroller.horizontalThumbWidth = Math.min(width, (width * width) / computeHorizontalScrollRange);
        }
        int state = fastScroller.state;
        // Only states 0 and 1 are moved to 1; any other state set on the controller is left as is.
        if (state == 0 || state == 1) {
            fastScroller.setState(1);
        }
    }
}
