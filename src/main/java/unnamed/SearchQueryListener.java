package unnamed;

import android.widget.SearchView;

import net.obdalin.timelog.Select;

/**
 * Filters the Select list by the search text as it is typed.
 */
public final class SearchQueryListener implements SearchView.OnQueryTextListener {
    public final Select select;

    public SearchQueryListener(Select select) {
        this.select = select;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty list has no adapter.
        if (select.listAdapter != null) {
            select.listAdapter.getFilter().filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }
}
