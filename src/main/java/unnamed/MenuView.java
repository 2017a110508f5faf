/*
 * Lets a view hold and return its current MenuItemData.
 */
package unnamed;

public interface MenuView {
    MenuItemData getItemData();

    void setItemData(MenuItemData menuItemData);
}
