// Stand-in for appcompat's MenuAdapter: the list adapter of a menu's items.
package unnamed;

import android.widget.BaseAdapter;

public abstract class MenuDispatcher extends BaseAdapter {
    public MenuBuilder menu;
}
