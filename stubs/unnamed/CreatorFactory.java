// Stand-in for the library's Parcelable creator of SearchSavedState.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class CreatorFactory implements Parcelable.Creator {
    public final int kind;

    /**
     * kind is never read: every parcel gives a SearchSavedState.
     */
    public CreatorFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return new SearchSavedState(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new SearchSavedState[size];
    }
}
