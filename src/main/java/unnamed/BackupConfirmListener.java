package unnamed;

import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import java.io.File;

import net.obdalin.timelog.Main;
import net.obdalin.timelog.activation.R;

/**
 * The OK button of a dialog with a text field, set after show() so that the dialog stays open on
 * an error. Mode 1: Main's notes, kept on the notes button. Mode 2: the name of a Settings backup.
 */
public final class BackupConfirmListener implements View.OnClickListener {

	public final Object host;
	public final EditText field;
	public final AppDialog dialog;
	public final int mode;

	public BackupConfirmListener(Object host, EditText field, AppDialog dialog, int mode) {
		this.host = host;
		this.field = field;
		this.dialog = dialog;
		this.mode = mode;
	}

	@Override
	public final void onClick(View v) {
		if (mode == 1) {
			((Main) host).notesButton.setTag(field.getText().toString());
			dialog.dismiss();
			return;
		}
		SettingsFragment fragment = (SettingsFragment) host;
		String name = field.getText().toString().trim();
		if (name.isEmpty()) {
			field.setError(field.getContext().getString(R.string.toast_file_filename_empty));
			return;
		}
		// The same folder the restore lists.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog/Backup");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		fragment.backupDatabase(dir, name);
		dialog.dismiss();
	}
}
