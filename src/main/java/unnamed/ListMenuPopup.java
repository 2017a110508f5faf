/*
 * Base for popups that show a menu as a list: subclasses supply the menu, anchor, offsets, width,
 * icons, modality and dismiss listener, while this class measures item widths and sends item
 * clicks back to the menu. Its presenter and callback methods do nothing or return false, so
 * selections are left to the menu's own handling. A click finds the MenuDispatcher behind the
 * list's adapter and asks its menu to perform the clicked item.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.PopupWindow;

public abstract class ListMenuPopup implements MenuPresenter, MenuCallback, AdapterView.OnItemClickListener
{
	public Rect bounds;

	/**
	 * Returns the widest measured item width, or cutoff as soon as any item reaches it; an empty
	 * adapter gives 0. With widths 120, 300, 200 and cutoff 250, the second item already returns
	 * 250.
	 */
	public static int measureMaxItemWidth(final ListAdapter adapter, final Context context, final int cutoff)
	{
		// Unspecified specs let each item measure at its natural size.
		final int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int count = adapter.getCount();
		int maxWidth = 0, prevType = 0;
		FrameLayout frame = null;
		View view = null;

		for(int counter = 0; counter < count; counter++)
		{
			final int type = adapter.getItemViewType(counter);

			// A view can only be reused for items of the same type
			if(type != prevType)
			{
				view = null;
				prevType = type;
			}

			// A single parent frame is created on first use and shared by all items, so an empty
			// adapter creates none.
			if(frame == null)
				frame = new FrameLayout(context);

			view = adapter.getView(counter, view, frame);
			view.measure(widthSpec, heightSpec);
			final int width = view.getMeasuredWidth();

			if(width >= cutoff)
				return cutoff;

			if(width > maxWidth)
				maxWidth = width;
		}

		return maxWidth;
	}

	/**
	 * Returns false without acting on the submenu.
	 */
	@Override
	public final boolean onSubMenuSelected(final MenuItemData data)
	{
		return false;
	}

	@Override
	public final boolean onMenuItemSelected(final MenuItemData data)
	{
		return false;
	}

	public abstract void setMenu(final MenuBuilder menu);

	@Override
	public final void initMenu(final Context context, final MenuBuilder menu)
	{
	}

	public abstract void setAnchorView(final View anchorView);

	public abstract void setForceShowIcon(final boolean forceShowIcon);

	public abstract void setHorizontalOffset(final int horizontalOffset);

	public abstract void setVerticalOffset(final int verticalOffset);

	public abstract void setOnDismissListener(final PopupWindow.OnDismissListener onDismissListener);

	public abstract void setModal(final boolean modal);

	public abstract void setContentWidth(final int contentWidth);

	@Override
	public final void onItemClick(final AdapterView parent, final View view, final int position, final long id)
	{
		// Lists with header or footer views wrap the real adapter, so the MenuDispatcher is
		// unwrapped before its menu is used.
		final ListAdapter adapter = (ListAdapter) parent.getAdapter();
		final MenuDispatcher dispatcher;

		if(adapter instanceof HeaderViewListAdapter)
			dispatcher = (MenuDispatcher) (((HeaderViewListAdapter) adapter).getWrappedAdapter());

		else
			dispatcher = (MenuDispatcher) adapter;

		// The item comes from the list's own adapter; flag 4 is passed when this popup is a
		// SubMenuPopup and 0 otherwise.
		dispatcher.menu.performItemAction((MenuItem) adapter.getItem(position), this, this instanceof SubMenuPopup ? 4 : 0);
	}
}
