// Stand-in for appcompat's MenuBuilder.Callback.
package unnamed;

import android.view.MenuItem;

public interface PopupListener {
    boolean onMenuItemSelected(MenuBuilder menu, MenuItem item);

    void onMenuModeChange(MenuBuilder menu);
}
