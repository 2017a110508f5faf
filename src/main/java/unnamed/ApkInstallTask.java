package unnamed;

import android.app.Activity;

import net.obdalin.timelog.Protocol;

/**
 * Mode 1: Protocol after an import ends the progress loop, closes the dialog and reloads the list.
 * Mode 4: downloads the offered update. Mode 0 is posted when Main's "more" item is selected; no
 * job of its own is known there.
 */
public final class ApkInstallTask implements Runnable {

	public final int mode;
	public final Activity activity;

	public ApkInstallTask(int mode, Activity activity) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 1: {
				Protocol protocol = (Protocol) activity;
				protocol.stopped = true;
				if (protocol.progressDialog != null) {
					protocol.progressDialog.dismiss();
				}
				protocol.reloadData();
				break;
			}
			case 4:
				AppUtils.activateOnline(activity, "update", null, true);
				break;
			default:
				break;
		}
	}
}
