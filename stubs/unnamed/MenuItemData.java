// Stand-in for appcompat's MenuItemImpl.
package unnamed;

import android.view.MenuItem;

public abstract class MenuItemData implements MenuItem {
}
