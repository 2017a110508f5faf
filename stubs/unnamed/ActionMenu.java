// Stand-in for appcompat's ListMenuPresenter (as a type only).
package unnamed;

public class ActionMenu {
}
