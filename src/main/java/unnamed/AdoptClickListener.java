/*
 * Handles a click by reading project names (mode 2) or activity names (mode 3) from the app's
 * local SQLite database and listing them in a pick dialog. The query follows the caller's
 * showArchived flag. The cursor and database are closed in the finally block before the dialog is
 * built. A chosen item goes to AdoptItemClickListener together with the collected names.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import net.obdalin.timelog.Select;
import net.obdalin.timelog.activation.R;

/**
 * Open a dialog which allows the user to pick a project/activity to adopt
 */

public final class AdoptClickListener implements View.OnClickListener {

	/**
	 * 2 selects projects and 3 selects activities; the value also picks the dialog title.
	 */
	public final int mode;
	public final Select caller;

	public AdoptClickListener(final Select caller, final int mode) {
		this.caller = caller;
		this.mode = mode;
	}

	@Override
	public void onClick(final View v) {
		SQLiteDatabase database = null;
		Cursor cursor = null;
		// Filled in cursor order; it stays empty when the query throws, so the dialog then shows
		// no items.
		final ArrayList<String> adopts = new ArrayList<>();

		try {
			String query = "";
			database = caller.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);

			if (mode == 2) {
				// GROUP BY merges projects of the same name under different clients into one
				// entry. IS NOT 1 treats a NULL archive flag as not archived.
				query = "SELECT b.project FROM Project b JOIN Client a ON (b.client = a._id) " + (caller.showArchived ? ""
						: "WHERE a.archive IS NOT 1 AND b.archive IS NOT 1 ")
						+ "GROUP BY b.project ORDER BY b.project COLLATE NOCASE";
				cursor = database.rawQuery(query, null);
			}
			if (mode == 3) {
				// c._id > -1 leaves out activity -1 and any lower id.
				query = "SELECT c.activity FROM Activity c JOIN Client a ON (c.client = a._id) JOIN Project b ON (c.project = b._id) "
						+ "WHERE c._id > -1 " + (caller.showArchived ? "" : "AND a.archive IS NOT 1 AND b.archive IS NOT 1 ")
						+ "GROUP BY c.activity ORDER BY c.activity COLLATE NOCASE";
				cursor = database.rawQuery(query, null);
			}
			cursor.moveToFirst();
			if (cursor.getCount() != 0) {
				if (cursor.isFirst()) { // only if cursor moved properly
					do {
						adopts.add(cursor.getString(0));
					} while (cursor.moveToNext());
				}
			}
		} catch (final Exception e) {
			// Errors are only logged; the dialog below still opens with whatever was read.
			Log.v(null, e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (database != null) {
				database.close();
			}
		}

		final AlertBuilder builder = new AlertBuilder(caller);
		// Any mode other than 2 gets the activity title.
		builder.setTitle(mode == 2 ? R.string.dialog_project_adopt : R.string.dialog_activity_adopt);
		final AlertParams params = (AlertParams) builder.params;
		params.items = adopts.toArray(new CharSequence[0]);
		params.itemClickListener = new AdoptItemClickListener(caller, adopts, 2);

		builder.show();
	}
}
