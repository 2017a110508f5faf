// Stand-in for cursoradapter's CursorAdapter: a list adapter over a Cursor.
package unnamed;

import android.database.Cursor;
import android.widget.BaseAdapter;

public abstract class CursorListAdapter extends BaseAdapter {

    public Cursor cursor;

    public void changeCursor(Cursor newCursor) {
        if (newCursor == cursor)
            return;
        final Cursor old = cursor;
        cursor = newCursor;
        if (old != null)
            old.close();
        // For a null cursor CursorAdapter calls notifyDataSetInvalidated, but this stub calls
        // notifyDataSetChanged.
        notifyDataSetChanged();
    }

    public CharSequence convertToString(Cursor c) {
        return c == null ? "" : c.toString();
    }
}
