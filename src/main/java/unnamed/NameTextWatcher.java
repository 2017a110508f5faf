package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import net.obdalin.timelog.Export;
import net.obdalin.timelog.Select;

/**
 * Clears the error shown on a name field once its text changes: file names (mode 0), Select's
 * name field or a backup name (mode 2), the activation key (mode 3). The host is the field itself,
 * the Select activity or the Export activity (its file name field); AppUtils.sharedTextWatcher (mode 1)
 * has no host and changes nothing.
 */
public final class NameTextWatcher implements TextWatcher {

	public final Object host;
	public final int mode;

	public NameTextWatcher(Object host, int mode) {
		this.host = host;
		this.mode = mode;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
		EditText field = host instanceof Select ? ((Select) host).nameField
				: host instanceof Export ? ((Export) host).fileNameField : (EditText) host;
		if (field != null) {
			field.setError(null);
		}
	}
}
