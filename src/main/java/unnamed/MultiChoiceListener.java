/*
 * Writes each checkbox toggle into the caller's array at the clicked index, keeping the array in
 * step with the dialog's selections.
 */
package unnamed;

import android.content.DialogInterface;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	public final boolean[] mCheckedItems;
	
	public MultiChoiceListener(boolean[] mCheckedItems) {
		this.mCheckedItems = mCheckedItems;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
		mCheckedItems[which] = isChecked;
	}
}
