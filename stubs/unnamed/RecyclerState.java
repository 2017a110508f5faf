// Stand-in for recyclerview's RecyclerView.State: the item count a scroll computation reads.
package unnamed;

public interface RecyclerState {
    int getItemCount();
}
