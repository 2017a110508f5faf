// Stand-in for appcompat's MenuBuilder: a menu with a root menu and item actions.
package unnamed;

import android.view.Menu;
import android.view.MenuItem;

public abstract class MenuBuilder implements Menu {
    public abstract MenuBuilder getRootMenu();

    public abstract boolean performItemAction(MenuItem item, MenuPresenter presenter, int flags);
}
