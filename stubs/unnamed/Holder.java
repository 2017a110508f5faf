// Stand-in for recyclerview's RecyclerView.ViewHolder (as a type only).
package unnamed;

public interface Holder {
}
