// Stand-in for appcompat's MenuItemHoverListener as MenuPopupWindow implements it.
package unnamed;

import android.view.MenuItem;

public interface ItemHoverListener {
    void j(MenuBuilder menu, MenuItem item);

    void n(MenuBuilder menu, MenuItemData item);
}
