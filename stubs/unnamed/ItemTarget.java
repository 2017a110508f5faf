// Stand-in for recyclerview's list-update target.
package unnamed;

public interface ItemTarget {
}
