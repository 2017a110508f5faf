package unnamed;

import android.widget.AbsListView;

import net.obdalin.timelog.Protocol;

// Loads the next page of the protocol when the end of the list comes into view
public final class ScrollListener implements AbsListView.OnScrollListener {
	public final int mode;
	public final Protocol protocol;

	public ScrollListener(int mode, Protocol protocol) {
		this.mode = mode;
		this.protocol = protocol;
	}

	@Override
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		protocol.firstVisibleIndex = firstVisibleItem;
		protocol.visibleCount = visibleItemCount;
		// reloadPending is false while a page loads, so one page is requested at a time
		if (protocol.reloadPending && protocol.listPosition < protocol.totalCount && firstVisibleItem + visibleItemCount >= totalItemCount) {
			protocol.reloadPending = false;
			new Thread(null, protocol.pageLoader).start();
		}
	}
}
