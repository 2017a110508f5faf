// Stand-in for appcompat's MenuPopupHelper as TaskRunnable kind 0 uses it (a pending submenu popup).
package unnamed;

public class PopupRequest {

    public Object anchor;

    public boolean isReady() {
        return false;
    }

    public void showAt(int x, int y, boolean useOffsets, boolean showTitle) {
    }
}
