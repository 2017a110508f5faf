// Stand-in for appcompat's CascadingMenuPopup as a type.
package unnamed;

public interface SubMenuPopup {
}
