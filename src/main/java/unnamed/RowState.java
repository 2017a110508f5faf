/*
 * A plain holder of public mutable fields: a feature id, paddings, visibility and focus flags,
 * plus the views, menu objects and saved Bundle tied to them.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

public final class RowState
{
	public int featureId;
	public int paddingTop;
	public int paddingRight;
	public int paddingBottom;
	public boolean visible;
	public boolean expanded;
	public boolean enabled;
	public boolean selected;
	public boolean focused;
	public PopupDecor decor;
	public View contentView;
	public ActionMenu actionMenu;
	public MenuPanel panel;
	public MenuBuilder menu;
	public Bundle savedState;
	public View anchorView;
}
