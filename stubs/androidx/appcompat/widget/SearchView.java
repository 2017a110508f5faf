// Stand-in for appcompat's SearchView: the framework's SearchView, built by the menu inflater.
package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;

import unnamed.CursorListAdapter;

public class SearchView extends android.widget.SearchView {

    public CursorListAdapter suggestionsAdapter;

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Refreshes the drawable state after a focus change.
    public void updateFocusedState() {
        refreshDrawableState();
    }
}
