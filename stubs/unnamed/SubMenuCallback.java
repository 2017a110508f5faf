// Stand-in for appcompat's menu close and sub-menu callback.
package unnamed;

public interface SubMenuCallback {
    void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing);

    boolean onOpenSubMenu(MenuBuilder subMenu);
}
