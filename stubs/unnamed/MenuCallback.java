// Stand-in for appcompat's MenuPresenter item callbacks (sub menu and item selected).
package unnamed;

public interface MenuCallback {
    boolean onSubMenuSelected(MenuItemData item);

    boolean onMenuItemSelected(MenuItemData item);
}
