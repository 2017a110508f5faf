// Stand-in for a second library view's SavedState read back from a Parcel.
package unnamed;

import android.os.Parcel;

public final class SavedStateS extends SavedStateBase {
    public SavedStateS(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
