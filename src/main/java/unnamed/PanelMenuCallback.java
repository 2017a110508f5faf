/*
 * Routes menu close and submenu open events to an OverlayContainer in one of two ways chosen by
 * mode. Mode 2 hands close events to closeActionMenu and reports every submenu to the window
 * callback. Any other mode finds the panel owning the menu and closes it, and reports a submenu
 * open only in a narrow case.
 */
package unnamed;

import android.view.Window;

public final class PanelMenuCallback implements MenuPresenterCallback, SubMenuCallback {

	public final int mode;
	public final OverlayContainer presenter;

	public PanelMenuCallback(OverlayContainer _presenter, int _mode) {
		mode = _mode;
		presenter = _presenter;
	}

	@Override
	public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
		switch (mode) {
			case 2:
				presenter.closeActionMenu(menu);
				break;
			default:
				MenuBuilder rootMenu = menu.getRootMenu();
				boolean isSubMenu = (rootMenu != menu);
				// Panels hold root menus, so a submenu is swapped for its root before the lookup.
				if (isSubMenu) menu = rootMenu;
				RowState[] panels = presenter.panels;
				int N = (panels != null) ? panels.length : 0;
				RowState panel = null;
				// Linear search that skips null slots; if no panel matches, nothing is closed.
				for (int i = 0; i < N; i++) {
					RowState p = panels[i];
					if ((p != null) && (p.menu == menu)) {
						panel = p;
						break;
					}
				}
				if (panel != null) {
					if (isSubMenu) {
						// For a submenu, listeners learn that the root closed, and the panel is
						// closed as if all menus were closing.
						presenter.notifyPanelClosed(panel.featureId, panel, rootMenu);
						presenter.closePanel(panel, true);
					} else {
						presenter.closePanel(panel, allMenusAreClosing);
					}
				}
				break;
		}
	}

	@Override
	public boolean onOpenSubMenu(MenuBuilder subMenu) {
		switch (mode) {
			case 2:
				Window.Callback cb = presenter.window.getCallback();
				if (cb != null) cb.onMenuOpened(108, subMenu);
				return true;
			default:
				// Only a null submenu with an action bar present, and a container not yet
				// destroyed, reaches the callback; both branches still return true.
				if ((subMenu == null) && presenter.hasActionBar) {
					Window.Callback callback = presenter.window.getCallback();
					if ((callback != null) && !presenter.destroyed) callback.onMenuOpened(108, subMenu);
				}
				return true;
		}
	}

}
