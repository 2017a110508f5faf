package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import net.obdalin.timelog.activation.R;

/**
 * Shows the download's progress dialog on the UI thread and keeps it in slot 0, where the download
 * updates and DismissDialogTask closes it. Cancel raises cancel[0], which ends the download loop.
 */
public final class ProgressShower implements Runnable {

	public final ProgressDialog[] dialogs;
	public final Activity activity;
	public final boolean[] cancel;

	public ProgressShower(ProgressDialog[] dialogs, Activity activity, boolean[] cancel) {
		this.dialogs = dialogs;
		this.activity = activity;
		this.cancel = cancel;
	}

	@Override
	public final void run() {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setTitle(R.string.dialog_update);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.button_cancel), (d, which) -> cancel[0] = true);
		dialogs[0] = dialog;
		dialog.show();
	}
}
