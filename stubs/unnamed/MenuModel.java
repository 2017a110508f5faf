// Stand-in for appcompat's MenuBuilder as TaskRunnable kind 0 uses it.
package unnamed;

public class MenuModel {

    public MenuModelCallback callback;
}
