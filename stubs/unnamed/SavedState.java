// Stand-in for a library view's SavedState read back from a Parcel.
package unnamed;

import android.os.Parcel;

public final class SavedState extends SavedStateBase {
    public SavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
