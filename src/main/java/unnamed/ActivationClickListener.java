/*
 * Handles the two buttons of the locked dialog: every click first dismisses that dialog, then mode
 * 0 opens the activation dialog and the Buy button opens the website URL.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import net.obdalin.timelog.activation.R;

/**
 * The locked dialog's buttons: 0 Activate opens the activation dialog, 1 Buy opens the website.
 */
public final class ActivationClickListener implements View.OnClickListener {

	public final Activity activity;
	public final AppDialog dialog;
	public final int mode;

	public ActivationClickListener(Activity activity, AppDialog dialog, int mode) {
		this.activity = activity;
		this.dialog = dialog;
		this.mode = mode;
	}

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		// Only mode 0 is tested, so any other value, not just 1, opens the website.
		if (mode == 0) {
			AppUtils.showActivationDialog(activity);
		} else {
			AppUtils.openUrl(activity, activity.getString(R.string.website_url));
		}
	}
}
