package unnamed;

import android.content.DialogInterface;

/**
 * Closes the dialog; modes 2 (Settings) and 4 (Main) differ only in their caller.
 */
public final class DismissListener implements DialogInterface.OnClickListener {

	public final int mode;

	public DismissListener(int mode) {
		this.mode = mode;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
