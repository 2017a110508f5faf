/*
 * Answers the import's date-format dialog. A pick stores the chosen format index and restarts the
 * import check on a new thread, and Cancel marks the import stopped and posts a message.
 */
package unnamed;

import android.content.DialogInterface;

import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

// The import's date-format question: 0 a format was picked, the row check goes on; 1 Cancel
public final class ImportDialogListener implements DialogInterface.OnClickListener {
	public final CsvSyncTask task;
	public final int mode;

	public ImportDialogListener(CsvSyncTask task, int mode) {
		this.task = task;
		this.mode = mode;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		Protocol protocol = task.protocol;
		dialog.dismiss();
		if (mode == 0) {
			// which is the position of the chosen format in the dialog's list.
			protocol.dateFormatIndex = which;
			new Thread(null, protocol.importChecker).start();
			return;
		}
		protocol.stopped = true;
		Protocol.postToUiThread(protocol, protocol.getString(R.string.toast_import_cancel));
	}
}
