package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.obdalin.timelog.Transfer;

/**
 * Mode 0: the buy-pro image opens the locked dialog with the promotion text. Mode 1: Transfer's
 * share button sends the server's URL as text.
 */
public final class BuyProClickListener implements View.OnClickListener {

	public final Activity activity;
	public final int mode;

	public BuyProClickListener(Activity activity, int mode) {
		this.activity = activity;
		this.mode = mode;
	}

	@Override
	public final void onClick(View v) {
		if (mode == 0) {
			AppUtils.showLockedDialog(activity, 1);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, ((Transfer) activity).urlInput.getText().toString());
		activity.startActivity(Intent.createChooser(intent, null));
	}
}
