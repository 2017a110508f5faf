/*
 * Base saved-state Parcelable that wraps a parent's state. A shared emptyState object stands in
 * for having no parent state: the constructor taking a state stores null for it, and reading from
 * a Parcel turns a null parent back into emptyState.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class SavedStateBase implements Parcelable {
    public static final EmptyState emptyState;
    public static final Parcelable.Creator<SavedStateBase> CREATOR;
    public final Parcelable superState;

    public SavedStateBase() {
        superState = null;
    }

    public SavedStateBase(Parcelable superState) {
        // Passing null is rejected; callers with no parent state pass emptyState instead.
        if (superState == null) {
            Preconditions.fail("superState must not be null");
            throw null;
        } else {
            this.superState = superState == emptyState ? null : superState;
        }
    }

    public SavedStateBase(Parcel source, ClassLoader loader) {
        Parcelable superState = source.readParcelable(loader);
        this.superState = superState == null ? emptyState : superState;
    }

    static {
        emptyState = new EmptyState();

        CREATOR = new ParcelableCreator(0);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(superState, flags);
    }
}
