package unnamed;

import android.content.DialogInterface;

import net.obdalin.timelog.Main;

/**
 * However the short-record dialog closes (Yes, No or Back), the closed segment's tags and notes
 * must not carry over to the next record.
 */
public final class ShortRecDismissListener implements DialogInterface.OnDismissListener {

	public final Main main;

	public ShortRecDismissListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		main.tagsButton.setTag("");
		main.notesButton.setTag("");
	}
}
