// Stand-in for appcompat's panel decor view (as a type only).
package unnamed;

public class PopupDecor {
}
