// Stand-in for the menu type of appcompat's item-hover callbacks (as a type only).
package unnamed;

public class bb {
}
