// Stand-in for appcompat's SuggestionsAdapter: the search view's suggestions, queried from the
// searchable's suggestion provider.
package unnamed;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.appcompat.widget.SearchView;

public abstract class SuggestionCursorAdapter extends CursorListAdapter {

    public SearchView searchView;
    public SearchableInfo searchable;

    public Cursor querySuggestions(SearchableInfo info, String query) {
        if (info == null || info.getSuggestAuthority() == null)
            return null;
        final Uri.Builder uri = new Uri.Builder().scheme("content").authority(info.getSuggestAuthority());
        if (info.getSuggestPath() != null)
            uri.appendEncodedPath(info.getSuggestPath());
        uri.appendPath(SearchManager.SUGGEST_URI_PATH_QUERY);
        final String selection = info.getSuggestSelection();
        return searchView.getContext().getContentResolver().query(selection != null ? uri.build() : uri.appendPath(query).build(),
                null, selection, selection != null ? new String[]{query} : null, null);
    }
}
