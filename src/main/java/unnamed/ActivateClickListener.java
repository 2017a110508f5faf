package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.obdalin.timelog.activation.R;

/**
 * The activation dialog's positive button. The dialog stays open while the service answers;
 * handleActivationResult closes it on success.
 */
public final class ActivateClickListener implements View.OnClickListener {

	public final SharedPreferences securePrefs;
	public final EditText keyField;
	public final Activity activity;
	public final CheckBox privacyCheckBox;
	public final TextView privacyText;

	public ActivateClickListener(SharedPreferences securePrefs, EditText keyField, Activity activity, CheckBox privacyCheckBox, TextView privacyText) {
		this.securePrefs = securePrefs;
		this.keyField = keyField;
		this.activity = activity;
		this.privacyCheckBox = privacyCheckBox;
		this.privacyText = privacyText;
	}

	@Override
	public final void onClick(View v) {
		if (securePrefs.getBoolean("activation_status", false)) {
			AppUtils.activateOnline(activity, "deactivation", null, true);
			return;
		}
		// Marks the privacy text, as Export marks a missing choice, until the box is ticked.
		if (!privacyCheckBox.isChecked()) {
			privacyText.setError("");
			return;
		}
		privacyText.setError(null);
		if (keyField.getText().toString().trim().isEmpty()) {
			Toast.makeText(activity, R.string.toast_code_empty, Toast.LENGTH_LONG).show();
			return;
		}
		AppUtils.activateOnline(activity, "activation", keyField, true);
	}
}
