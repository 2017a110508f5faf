/*
 * Menu popup list that forwards item hover events from its drop-down list to an optional listener.
 * The list view created here reports to this window through j and n, which pass each event on
 * unchanged, or drop it when no listener is set. A static block looks up PopupWindow's
 * setTouchModal method by reflection once, and only on API 28 and below.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

public final class MenuPopupWindow extends ListPopup implements ItemHoverListener {

    /**
     * Null on API 29 and above, or when the lookup fails, so any use must check for null first.
     */
    public static final Method setTouchModalMethod;

    static {

        Method method;

        if (Build.VERSION.SDK_INT <= 28) {

            try {

                method = PopupWindow.class.getDeclaredMethod("setTouchModal", Boolean.TYPE);

            } catch (NoSuchMethodException err) {

                Log.i("MenuPopupWindow", "Could not find method setTouchModal() on PopupWindow. Oh well.");
                method = null;
            }

            setTouchModalMethod = method;

        } else {

            setTouchModalMethod = null;
        }
    }

    /**
     * May stay null, in which case hover events are ignored.
     */
    public MenuHoverListener hoverListener;

    public MenuPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    public final DropDownList createDropDownListView(Context context, boolean hijackFocus) {

        // This window registers as the list's hover listener, so item events come back here and
        // are forwarded to hoverListener.
        MenuDropDownList listView = new MenuDropDownList(context, hijackFocus);

        listView.setHoverListener(this);

        return listView;
    }

    @Override
    public final void j(MenuBuilder menu, MenuItem item) {

        MenuHoverListener listener = this.hoverListener;

        if (listener != null) {

            listener.j(menu, item);
        }
    }

    @Override
    public final void n(MenuBuilder menu, MenuItemData item) {

        MenuHoverListener listener = this.hoverListener;

        if (listener != null) {

            listener.n(menu, item);
        }
    }
}
