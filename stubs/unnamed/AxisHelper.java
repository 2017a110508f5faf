// Stand-in for recyclerview's OrientationHelper: the measures along the layout's axis.
package unnamed;

import android.view.View;

public interface AxisHelper {
    int getTotalSpace();

    int getDecoratedEnd(View view);

    int getDecoratedStart(View view);

    int getStartAfterPadding();
}
