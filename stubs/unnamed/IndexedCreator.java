// Stand-in for fragment's merged Parcelable creator; kind 1, the only one used, makes a BackStackState.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class IndexedCreator implements Parcelable.Creator {
    public final int kind;

    public IndexedCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return new BackStackState(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new BackStackState[size];
    }
}
