/*
 * Runs Protocol's confirmed actions on Protocol's own state. The import branch builds a progress
 * dialog that cannot be cancelled by touching outside it, resets Protocol's import counters and
 * starts two threads that share them through Protocol. The delete branch removes the filtered rows
 * in a single SQL statement, then saves and refreshes the list.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

/**
 * Protocol's confirmations: 0 starts the CSV import of protocol.filePath, 1 deletes every entry the
 * list shows (the current filter).
 */
public final class ConfirmListener implements DialogInterface.OnClickListener {
	public final Protocol protocol;
	public final int mode;

	public ConfirmListener(Protocol protocol, int mode) {
		this.protocol = protocol;
		this.mode = mode;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (mode == 0) {
			ProgressDialog progressDialog = new ProgressDialog(protocol);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle(R.string.dialog_import);
			progressDialog.setMessage(protocol.getString(R.string.message_import_read));
			progressDialog.setCancelable(false);
			// The import threads look at stopped between rows
			progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, protocol.getString(R.string.button_cancel), (d, w) -> protocol.stopped = true);
			protocol.progressDialog = progressDialog;
			progressDialog.show();
			// Cleared after the dialog is shown and before either thread starts, because both
			// threads read it.
			protocol.stopped = false;
			// Each format index goes back to -1 and importLine to 0, so a new import does not
			// carry over the previous run's values.
			protocol.dateFormatIndex = -1;
			protocol.secondDateFormatIndex = -1;
			protocol.timeFormatIndex = -1;
			protocol.importLine = 0;
			// importReader reads the file and hands on to the row check; importProgressLoop moves the bar
			new Thread(null, protocol.importReader).start();
			new Thread(null, protocol.importProgressLoop).start();
			return;
		}
		SQLiteDatabase db = null;
		try {
			db = protocol.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
			// The subquery joins Data to Client, Project and Activity so that filterSqlRounded,
			// appended as is, can use the aliases a to d; it must be empty or a clause that may
			// follow the joins. Being inner joins, an entry whose client, project or activity row
			// is missing is not deleted.
			db.execSQL("DELETE FROM Data WHERE _id IN (SELECT a._id FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + protocol.filterSqlRounded + ");");
			Toast.makeText(protocol, R.string.toast_entry_deleted, Toast.LENGTH_LONG).show();
			AppUtils.saveProtocol(protocol, "");
			protocol.saveScrollPosition(false);
			protocol.reloadData();
		} catch (Exception e) {
			Log.v(null, e.toString());
			Toast.makeText(protocol, R.string.toast_delete_unsuccessful, Toast.LENGTH_LONG).show();
		} finally {
			// db stays null when opening the database throws, hence the guard.
			if (db != null) db.close();
		}
	}
}
