/*
 * Filters list data in two ways, picked by kind. Kind 1 filters the Select screen's rows by a
 * case-insensitive substring match on the column named by rowArgs[0], then copies the matches into
 * displayedRows and refreshes the adapter. Kind 0 runs a search suggestion query into a Cursor and
 * swaps it into the cursor adapter when it changes. Filter calls performFiltering off the UI
 * thread, then passes its results to publishResults on the UI thread.
 */
package unnamed;

import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import net.obdalin.timelog.Select;

public final class SuggestionFilter extends Filter {
    /**
     * Set only by the kind 1 constructor; for kind 0 it must be assigned before filtering starts.
     */
    public BaseAdapter adapter;
    public final int kind;

    public SuggestionFilter(SelectAdapter listAdapter) {
        super();
        kind = 1;
        adapter = listAdapter;
    }

    public SuggestionFilter() {
        super();
        kind = 0;
    }

    @Override
    public final FilterResults performFiltering(CharSequence charSequence) {
        switch (kind) {
            default:
                Select activity = ((SelectAdapter) adapter).select;
                FilterResults filterResults = new FilterResults();

                ArrayList<HashMap> filteredList = new ArrayList<>();

                // An empty or null query skips matching and returns the full rows list itself, not
                // a copy.
                if (charSequence != null && charSequence.length() != 0) {
                    for (int i = 0; i < activity.rows.size(); ++i) {
                        // rowArgs[0] selects the column: 1 client, 2 project, 3 activity, 4 tag.
                        // Any other number leaves name empty, so no row matches a non-empty query,
                        // and a non-numeric value makes parseInt throw.
                        String name = "";
                        //get the searchable string
                        if (Integer.parseInt(activity.rowArgs[0]) == 1)
                            name = activity.rows.get(i).get("client");
                        if (Integer.parseInt(activity.rowArgs[0]) == 2)
                            name = activity.rows.get(i).get("project");
                        if (Integer.parseInt(activity.rowArgs[0]) == 3)
                            name = activity.rows.get(i).get("activity");
                        if (Integer.parseInt(activity.rowArgs[0]) == 4)
                            name = activity.rows.get(i).get("tag");

                        // Both sides are lowered with the default locale, so query "WEB" matches a
                        // project named "Website"; rows lacking the column give null and are
                        // skipped.
                        if (name != null && name.toLowerCase(Locale.getDefault())
                                .contains(charSequence.toString().toLowerCase(Locale.getDefault())))
                            filteredList.add(activity.rows.get(i));
                    }
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();
                } else {
                    filterResults.values = activity.rows;
                    filterResults.count = activity.rows.size();
                }
                return filterResults;
            case 0: {
                SuggestionCursorAdapter suggestionsAdapter = (SuggestionCursorAdapter) adapter;
                if (charSequence == null) {
                    charSequence = "";
                }
                Cursor cursor = null;
                // The query runs only while the search view and its window are visible; otherwise
                // the results are empty.
                if (suggestionsAdapter.searchView.getVisibility() == View.VISIBLE && suggestionsAdapter.searchView.getWindowVisibility() == View.VISIBLE) {
                    try {
                        cursor = suggestionsAdapter.querySuggestions(suggestionsAdapter.searchable, charSequence.toString());
                        if (cursor != null) {
                            // Calling getCount inside the try means an exception it raises is
                            // caught and logged here instead of escaping the filter.
                            cursor.getCount();
                        }
                    } catch (RuntimeException e) {
                        Log.w("SuggestionsAdapter", "Search suggestions query threw an exception.", e);
                        cursor = null;
                    }
                }

                FilterResults results = new FilterResults();
                // A null cursor yields count 0 and null values, which publishResults treats as no
                // change.
                if (cursor != null) {
                    results.count = cursor.getCount();
                    results.values = cursor;
                } else {
                    results.count = 0;
                    results.values = null;
                }
                return results;
            }
        }
    }

    @Override
    public final void publishResults(CharSequence charSequence, FilterResults filterResults) {
        switch (kind) {
            default:
                ArrayList<HashMap<String, String>> rows = (ArrayList<HashMap<String, String>>) filterResults.values;
                SelectAdapter selectAdapter = (SelectAdapter) adapter;
                Select activity = selectAdapter.select;

                // The displayed list is cleared and refilled in place, so anything holding a
                // reference to displayedRows sees the new contents.
                activity.displayedRows.clear();

                activity.displayedRows.addAll(rows);

                //update the list view
                selectAdapter.notifyDataSetChanged();
                break;
            case 0:
                CursorListAdapter cursorAdapter = (CursorListAdapter) adapter;
                Cursor oldCursor = cursorAdapter.cursor;

                // Swaps only for a new non-null cursor; identical or null results keep the current
                // one, so the old cursor is not replaced by nothing.
                if (filterResults.values != null && filterResults.values != oldCursor) {
                    cursorAdapter.changeCursor((Cursor) filterResults.values);
                }
                break;
        }
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        switch (kind) {
            default:
                return super.convertResultToString(resultValue);
            case 0:
                // Kind 0 lets the cursor adapter turn the selected row into its text.
                return ((CursorListAdapter) adapter).convertToString((Cursor) resultValue);
        }
    }
}
