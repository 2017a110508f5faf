package unnamed;

import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

// Import progress on the UI thread: 2 the saving starts, 3 the bar follows protocol.importLine
public final class ImportProgressTask implements Runnable {
	public final int mode;
	public final CsvSyncTask task;

	public ImportProgressTask(int mode, CsvSyncTask task) {
		this.mode = mode;
		this.task = task;
	}

	@Override
	public final void run() {
		Protocol protocol = task.protocol;
		if (mode == 2) {
			protocol.progressDialog.setProgress(0);
			protocol.progressDialog.setMessage(protocol.getString(R.string.message_import_write));
			return;
		}
		protocol.progressDialog.setProgress(protocol.importLine);
	}
}
