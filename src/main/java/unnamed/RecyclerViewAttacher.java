package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for a RecyclerView's scroll listeners: onScrolled is called with the view that scrolled.
 */
public abstract class RecyclerViewAttacher {

    public abstract void onScrolled(RecyclerView recyclerView);
}
