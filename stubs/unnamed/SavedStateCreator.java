// Stand-in for the library's Parcelable creator of SwitchSavedState.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedStateCreator implements Parcelable.Creator {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return new SwitchSavedState(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new SwitchSavedState[size];
    }
}
