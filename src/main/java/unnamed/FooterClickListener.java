package unnamed;

import android.view.View;

import net.obdalin.timelog.Protocol;

/**
 * Protocol's footer: 0 the Reset button clears the filter and reloads; 1 and 2 switch between the
 * totals panel and the pause/net panel.
 */
public final class FooterClickListener implements View.OnClickListener {
	public final Protocol protocol;
	public final int mode;

	public FooterClickListener(Protocol protocol, int mode) {
		this.protocol = protocol;
		this.mode = mode;
	}

	@Override
	public final void onClick(View v) {
		switch (mode) {
			case 0 -> {
				AppUtils.clearFilterPrefs(protocol);
				AppUtils.saveProtocol(protocol, "");
				protocol.saveScrollPosition(false);
				protocol.reloadData();
			}
			case 1 -> {
				// The arrow shows only when there is a pause and net time to show
				if (protocol.forwardImageView.getVisibility() == View.VISIBLE) {
					protocol.footerLayout1.setVisibility(View.GONE);
					protocol.footerLayout2.setVisibility(View.VISIBLE);
				}
			}
			default -> {
				protocol.footerLayout2.setVisibility(View.GONE);
				protocol.footerLayout1.setVisibility(View.VISIBLE);
			}
		}
	}
}
