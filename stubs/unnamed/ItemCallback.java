// Stand-in for recyclerview's DiffUtil.ItemCallback.
package unnamed;

public interface ItemCallback {
}
