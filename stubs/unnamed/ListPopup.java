// Stand-in for appcompat's ListPopupWindow: makes the drop-down list it shows.
package unnamed;

import android.content.Context;
import android.util.AttributeSet;

public class ListPopup {
    public ListPopup(Context context, AttributeSet attrs, int defStyleAttr) {
    }

    public DropDownList createDropDownListView(Context context, boolean hijackFocus) {
        return new DropDownList(context, hijackFocus);
    }
}
