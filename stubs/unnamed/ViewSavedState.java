// Stand-in for the framework-based View.BaseSavedState that SearchSavedState and SwitchSavedState extend.
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

public class ViewSavedState extends AbsSavedState {
    public ViewSavedState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }

    // The int is the minifier's form of a null class loader.
    public ViewSavedState(Parcel source, int loader) {
        super(source, null);
    }

    public ViewSavedState(Parcelable superState) {
        super(superState);
    }
}
