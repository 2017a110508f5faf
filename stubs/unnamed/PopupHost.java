// Stand-in for appcompat's ActionMenuPresenter as TaskRunnable kind 0 uses it (the overflow popup's owner).
package unnamed;

public class PopupHost {

    public MenuModel menu;
    public Object anchorView;
    public PopupRequest pendingRequest;
    public Object openTask;
}
