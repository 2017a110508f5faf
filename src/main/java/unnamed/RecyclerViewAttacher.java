package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base for helpers that bind to the RecyclerView passed to attach.
 */
public abstract class RecyclerViewAttacher {

    public abstract void attach(RecyclerView recyclerView);
}
