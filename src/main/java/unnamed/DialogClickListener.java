package unnamed;

import android.Manifest;
import android.content.DialogInterface;
import android.widget.Toast;

import net.obdalin.timelog.Main;
import net.obdalin.timelog.activation.R;

/**
 * Main's dialog buttons: 0 asks for the storage permission again, 1 opens the activation dialog,
 * 2 closes the dialog, 3 is "No" on a short record, which drops it with the toast "ignore" gives
 * (ShortRecDismissListener then clears its tags and notes).
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

	public final Main main;
	public final int mode;

	public DialogClickListener(Main main, int mode) {
		this.main = main;
		this.mode = mode;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			case 0:
				// Request code 1 must match the check in onRequestPermissionsResult.
				main.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				break;
			case 1:
				AppUtils.showActivationDialog(main);
				break;
			case 3:
				Toast.makeText(main, R.string.toast_new_ignore, Toast.LENGTH_LONG).show();
				dialog.dismiss();
				break;
			default:
				dialog.dismiss();
				break;
		}
	}
}
