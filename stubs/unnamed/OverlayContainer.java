// Stand-in for appcompat's AppCompatDelegateImpl: the window, panels, action mode and sub-decor state.
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

public abstract class OverlayContainer {
    public Context context;
    public Window window;
    public RowState[] panels;
    public boolean hasActionBar;
    public boolean destroyed;
    public PopupWindow actionModePopup;
    public View actionModeView;
    public ViewAnimation fadeAnimation;
    public boolean subDecorInstalled;
    public View subDecor;
    public int invalidatePanelFeatures;
    public boolean invalidatePanelPosted;
    public View anchorView;
    public Rect insetsRect;
    public Rect overlapRect;
    public ViewGroup decor;
    public View guardView;
    public boolean overlayEnabled;

    public abstract void closeActionMenu(MenuBuilder menu);

    public abstract void notifyPanelClosed(int featureId, RowState panel, MenuBuilder menu);

    public abstract void closePanel(RowState panel, boolean doCallback);

    public abstract void invalidatePanel(int featureId);
}
