// Stand-in for appcompat's MenuBuilder.Callback as TaskRunnable kind 0 uses it.
package unnamed;

public interface MenuModelCallback {

    void onModeChanged(MenuModel menu);
}
