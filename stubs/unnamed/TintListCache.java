// Stand-in for collection's SparseArrayCompat of tint lists by resource id.
package unnamed;

import android.content.res.ColorStateList;
import android.util.SparseArray;

public final class TintListCache extends SparseArray<ColorStateList> {
}
