/*
 * Handles the confirm button of an archive dialog: it flips the archive column of one Client or
 * Project row, clears saved selections that point at that record when archived items are hidden,
 * then reloads the list. The SQL write, the preference changes and the final loadRows call run in
 * that order on each click.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import net.obdalin.timelog.Select;
import net.obdalin.timelog.activation.R;

public final class ArchiveClickListener implements DialogInterface.OnClickListener {

	public final Select activity;
	public final int action;
	public final String archiveFlag;
	public final String recordId;

	public ArchiveClickListener(Select _activity, int _action, String _archiveFlag, String _recordId) {
		activity = _activity;
		action = _action;
		archiveFlag = _archiveFlag;
		recordId = _recordId;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// action 1 archives or reactivates a client, any other value a project
		AppUtils.execSqlSafely(activity, "UPDATE " + ((action == 1) ? "Client" : "Project") + " SET archive = '" + (((!archiveFlag.isEmpty() && !archiveFlag.equals("0"))) ? "0" : "1") + "' WHERE _id = " + recordId + ";");
		// A fresh editor collects every change below; none of them is stored until apply() further
		// down.
		activity.prefsEditor = activity.prefs.edit();
		activity.prefsEditor.putBoolean("reload_list", true);
		// Only when archived rows are hidden and the archived client is the current selection.
		// Project and activity are cleared along with the client.
		if (!activity.showArchived && action == 1 && recordId.equals(activity.prefs.getString("client_id", ""))) {
			activity.prefsEditor.putString("client_text", "");
			activity.prefsEditor.putString("client_id", "");
			activity.prefsEditor.putString("project_text", "");
			activity.prefsEditor.putString("project_id", "");
			activity.prefsEditor.putString("activity_text", "");
			activity.prefsEditor.putString("activity_id", "");
		}
		// Same rule for a project, but the client selection is kept and only project and activity
		// are cleared.
		if (!activity.showArchived && (action == 2) && recordId.equals(activity.prefs.getString("project_id", ""))) {
			activity.prefsEditor.putString("project_text", "");
			activity.prefsEditor.putString("project_id", "");
			activity.prefsEditor.putString("activity_text", "");
			activity.prefsEditor.putString("activity_id", "");
		}
		activity.prefsEditor.apply();
		// Same test as in the SQL, so the toast matches the value just written.
		if (!archiveFlag.isEmpty() && !archiveFlag.equals("0")) {
			Toast.makeText(activity, R.string.toast_reactivate_successful, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity, R.string.toast_archive_successful, Toast.LENGTH_LONG).show();
		}
		// Runs after apply(), so the reload sees the updated preferences.
		activity.loadRows(false);
	}

}
