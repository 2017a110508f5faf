package unnamed;

import android.app.Activity;
import android.widget.Toast;

import net.obdalin.timelog.Protocol;

/**
 * Posted to the UI thread: mode 1 ends Protocol's progress dialog and shows the message if there is
 * one (it leaves stopped alone, the import threads read it after posting); any other mode (0 for
 * the export, 2 for Transfer) shows a long toast.
 */
public final class MessageRunnable implements Runnable {
	public final Activity activity;
	public final String message;
	public final int mode;

	public MessageRunnable(Activity activity, String message, int mode) {
		this.activity = activity;
		this.message = message;
		this.mode = mode;
	}

	@Override
	public final void run() {
		if (mode == 1) {
			Protocol protocol = (Protocol) activity;
			if (protocol.progressDialog != null && protocol.progressDialog.isShowing()) protocol.progressDialog.dismiss();
			if (!message.isEmpty()) Toast.makeText(protocol, message, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
	}
}
