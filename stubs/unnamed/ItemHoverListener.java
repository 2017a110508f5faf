// Stand-in for appcompat's MenuItemHoverListener as MenuPopupWindow implements it.
package unnamed;

import android.view.MenuItem;

public interface ItemHoverListener {
    void j(bb menu, MenuItem item);

    void n(bb menu, MenuItemData item);
}
