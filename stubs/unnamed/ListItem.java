// Stand-in for recyclerview's AsyncListDiffer list entry.
package unnamed;

public interface ListItem {
}
