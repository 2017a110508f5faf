package unnamed;

import android.content.DialogInterface;

import net.obdalin.timelog.Main;

/**
 * However the short-record dialog closes (Yes, No or Back), the closed segment's tags and notes
 * must not carry over to the next record. After Continue the buttons already hold the resumed
 * record's own tags and notes, restored from the pause stash, so they stay.
 */
public final class ShortRecDismissListener implements DialogInterface.OnDismissListener {

	public final Main main;

	public ShortRecDismissListener(Main main) {
		this.main = main;
	}

	@Override
	public final void onDismiss(DialogInterface dialog) {
		if (!main.running || main.paused) {
			main.tagsButton.setTag("");
			main.notesButton.setTag("");
		}
	}
}
