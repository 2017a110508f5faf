// Stand-in for appcompat's panel list menu view (as a type only).
package unnamed;

public class MenuPanel {
}
