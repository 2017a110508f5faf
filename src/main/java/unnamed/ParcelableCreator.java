/*
 * One Parcelable creator serves four saved-state types, chosen by kind: 0 yields the shared empty
 * state, 1 SavedState, 2 SavedStateS, and any other value ViewSavedState. Both createFromParcel
 * variants behave the same, except that the one without a class loader passes null. newArray
 * builds an array of the matching type.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public ParcelableCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        EmptySavedState superState = null;
        switch (kind) {
            case 0:
                // The empty state never carries a super state
                if (parcel.readParcelable(null) == null) {
                    // The shared emptyState instance is returned instead of a new object.
                    superState = SavedStateBase.emptyState;
                } else {
                    // If Failures.illegalState returns normally, superState is still null and null
                    // is returned.
                    Failures.illegalState("superState must be null");
                }

                return superState;
            case 1:
                return new SavedState(parcel, null);
            case 2:
                return new SavedStateS(parcel, null);
            default:
                return new ViewSavedState(parcel, null);
        }
    }

    @Override
    public final Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        EmptySavedState superState = null;
        switch (kind) {
            case 0:
                if (parcel.readParcelable(classLoader) == null) {
                    superState = SavedStateBase.emptyState;
                } else {
                    Failures.illegalState("superState must be null");
                }

                return superState;
            case 1:
                return new SavedState(parcel, classLoader);
            case 2:
                return new SavedStateS(parcel, classLoader);
            default:
                return new ViewSavedState(parcel, classLoader);
        }
    }

    @Override
    public final Object[] newArray(int size) {
        switch (kind) {
            case 0:
                // Kind 0 uses the base type SavedStateBase for its array, not the type of
                // emptyState.
                return new SavedStateBase[size];
            case 1:
                return new SavedState[size];
            case 2:
                return new SavedStateS[size];
            default:
                return new ViewSavedState[size];
        }
    }
}
