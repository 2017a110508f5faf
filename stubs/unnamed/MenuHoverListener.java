// Stand-in for appcompat's MenuItemHoverListener as MenuPopupWindow forwards to it.
package unnamed;

import android.view.MenuItem;

public interface MenuHoverListener {
    void j(MenuBuilder menu, MenuItem item);

    void n(MenuBuilder menu, MenuItemData item);
}
