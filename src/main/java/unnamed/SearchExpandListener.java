/*
 * Collapsing the search action sends an empty query through the query listener, so the Select list
 * shows all rows again. Both callbacks return true, so the menu item expands and collapses as
 * usual.
 */
package unnamed;

import android.view.MenuItem;

/**
 * Closing the search shows the whole list again.
 */
public final class SearchExpandListener implements MenuItem.OnActionExpandListener {
    public final SearchQueryListener queryListener;

    public SearchExpandListener(SearchQueryListener queryListener) {
        this.queryListener = queryListener;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        queryListener.onQueryTextChange("");
        return true;
    }
}
