/*
 * Adds the switch's checked flag to a view's saved state, written after the superclass data as an
 * int, 1 for true and 0 for false, and read back in the same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

public final class SwitchSavedState extends ViewSavedState
{
	public boolean checked;

	public SwitchSavedState()
	{
		super(AbsSavedState.EMPTY_STATE);
	}

	public SwitchSavedState(final Parcel source)
	{
		super(source, 0);
		// Any value other than 1 reads back as unchecked.
		checked = source.readInt() == 1;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		super.writeToParcel(out, flags);
		out.writeInt(checked ? 1 : 0);
	}

	public static final Parcelable.Creator<SwitchSavedState> CREATOR = new SavedStateCreator(15);
}
