// Stand-in for appcompat's DropDownListView.
package unnamed;

import android.content.Context;
import android.widget.ListView;

public class DropDownList extends ListView {
    public DropDownList(Context context, boolean hijackFocus) {
        // hijackFocus is ignored here, unlike appcompat.
        super(context);
    }
}
