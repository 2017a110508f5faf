/*
 * Runnable that carries out one of two SearchView updates, chosen by action. Action 0 refreshes
 * the focused state. Any other value clears the suggestions adapter's cursor when the adapter is a
 * SuggestionCursorAdapter, and leaves other adapter types alone.
 */
package unnamed;

import androidx.appcompat.widget.SearchView;

public final class SearchViewTask implements Runnable {

    public final int action;

    public final SearchView searchView;

    public SearchViewTask(SearchView searchView, int action) {

        this.action = action;

        this.searchView = searchView;
    }

    @Override
    public final void run() {

        switch (action) {

            case 0 -> searchView.updateFocusedState();
            default -> {

                CursorListAdapter suggestionsAdapter = searchView.suggestionsAdapter;

                if (suggestionsAdapter instanceof SuggestionCursorAdapter) {

                    suggestionsAdapter.changeCursor(null);
                }
            }
        }
    }
}
