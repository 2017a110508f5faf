/*
 * Drives the steps before installing an update. Mode 0 either starts the install at once, when the
 * app may already install packages, or shows an explanation dialog whose buttons reuse this class
 * with modes 1 and 2. Mode 1 reports the download as canceled, and any other mode opens the system
 * settings screen where installs from this app can be allowed.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.obdalin.timelog.activation.R;

public final class UnknownSourcesClickListener implements DialogInterface.OnClickListener {

	public final int mode;
	public final Activity activity;

	public UnknownSourcesClickListener(Activity _activity, int _mode) {
		mode = _mode;
		activity = _activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (mode) {
			case 0:
				if (!activity.getPackageManager().canRequestPackageInstalls()) {
					AlertBuilder builder = new AlertBuilder(activity);
					AlertParams params = (AlertParams) builder.params;
					// The dialog icon follows the app's current light or dark theme.
					params.iconId = AppUtils.darkTheme ? R.drawable.ic_action_about_dark : R.drawable.ic_action_about_light;
					builder.setTitle(R.string.dialog_update);
					params.message = activity.getString(R.string.message_unknown_sources);
					// Cancel leads to the canceled toast, OK to the settings screen.
					builder.setNegativeButton(R.string.button_cancel, new UnknownSourcesClickListener(activity, 1));
					builder.setPositiveButton(R.string.button_ok, new UnknownSourcesClickListener(activity, 2));
					builder.show();
				} else {
					// Permission is already granted, so the install runs on a fresh background
					// thread, which ends once the task is done.
					ExecutorService executor = Executors.newSingleThreadExecutor();
					executor.execute(new ApkInstallTask(4, activity));
					// shutdown lets the queued task finish and stops the executor from taking any
					// more work.
					executor.shutdown();
				}
				break;
			case 1:
				Toast.makeText(activity, R.string.toast_download_canceled, Toast.LENGTH_LONG).show();
				break;
			default:
				// The package: URI narrows the settings screen to this app rather than listing
				// every app.
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
				intent.addFlags(268435456);
				activity.startActivity(intent);
				break;
		}
	}

}
