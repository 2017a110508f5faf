// Stand-in for recyclerview's ListUpdateCallback source side.
package unnamed;

public interface ItemSource {
}
