// Stand-in for appcompat's MenuPopupWindow.MenuDropDownListView: a drop-down list that reports item hover.
package unnamed;

import android.content.Context;

public final class MenuDropDownList extends DropDownList {
    public ItemHoverListener hoverListener;

    public MenuDropDownList(Context context, boolean hijackFocus) {
        super(context, hijackFocus);
    }

    public void setHoverListener(ItemHoverListener hoverListener) {
        this.hoverListener = hoverListener;
    }
}
