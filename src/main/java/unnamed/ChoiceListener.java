/*
 * Writes the value picked in one of Protocol's single-choice dialogs to its prefs, then refreshes
 * the list; values is indexed by the clicked position, so it must line up item for item with the
 * shown choices.
 */
package unnamed;

import android.content.DialogInterface;

import net.obdalin.timelog.Protocol;

// Protocol's sort (0) and rounding (1) choices: stores the picked value and reloads the list
public final class ChoiceListener implements DialogInterface.OnClickListener {
	public final Protocol protocol;
	public final String[] values;
	public final int mode;

	public ChoiceListener(Protocol protocol, String[] values, int mode) {
		this.protocol = protocol;
		this.values = values;
		this.mode = mode;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		protocol.prefsEditor = protocol.prefs.edit();
		// Any mode other than 0 writes the "rounded" key; picking item 2 stores values[2].
		protocol.prefsEditor.putString(mode == 0 ? "sort" : "rounded", values[which]);
		protocol.prefsEditor.apply();
		dialog.dismiss();
		protocol.saveScrollPosition(false);
		protocol.reloadData();
	}
}
