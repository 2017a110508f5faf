package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.SimpleAdapter;

import java.util.HashMap;
import java.util.List;

import net.obdalin.timelog.Select;

/**
 * The rows of the Select list. Checked rows (tags, and every type in filter mode) are shown
 * activated; the search filters select.displayedRows through a SuggestionFilter.
 */
public final class SelectAdapter extends SimpleAdapter {
    public final Select select;
    private SuggestionFilter filter;

    public SelectAdapter(Context context, Select select, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.select = select;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        if (Integer.parseInt(select.rowArgs[0]) == 4 || Integer.parseInt(select.rowArgs[1]) == 3) {
            view.setActivated(select.checkedIds.contains(((HashMap<?, ?>) getItem(position)).get("_id")));
        }
        return view;
    }

    @Override
    public Filter getFilter() {
        // SimpleAdapter's own filter would swap in a list of its own instead of displayedRows.
        if (filter == null) {
            filter = new SuggestionFilter(this);
        }
        return filter;
    }
}
