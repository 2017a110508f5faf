package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.preference.Preference;

import net.obdalin.timelog.activation.R;

/**
 * The positive button of a Settings dialog. Kind 1 keeps the PDF title typed into the field in
 * "prefs" and shows it as the summary. Kind 2 resets: every entry, client, project, activity and
 * tag is deleted (the fixed Pause activity stays), and the selection and the filter are cleared.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {

	public final int kind;
	public final SettingsFragment fragment;
	public final Preference preference;
	public final EditText field;

	public ConfirmClickListener(int kind, SettingsFragment fragment) {
		this(kind, fragment, null, null);
	}

	public ConfirmClickListener(int kind, SettingsFragment fragment, Preference preference, EditText field) {
		this.kind = kind;
		this.fragment = fragment;
		this.preference = preference;
		this.field = field;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (kind == 1) {
			String title = field.getText().toString();
			fragment.prefs.edit().putString("pdftitle", title).apply();
			preference.setSummary(title.isEmpty() ? fragment.getString(R.string.export_empty) : "\"" + title + "\"");
		} else {
			AppUtils.execSqlSafely(fragment.requireActivity(), "DELETE FROM Data;");
			AppUtils.execSqlSafely(fragment.requireActivity(), "DELETE FROM Client;");
			AppUtils.execSqlSafely(fragment.requireActivity(), "DELETE FROM Project;");
			AppUtils.execSqlSafely(fragment.requireActivity(), "DELETE FROM Activity WHERE _id <> -1;");
			AppUtils.execSqlSafely(fragment.requireActivity(), "DELETE FROM Tag;");
			AppUtils.clearFilterPrefs(fragment.requireActivity());
			// Tells Main to clear its fields
			fragment.resetPreferences(true);
		}
		dialog.dismiss();
	}
}
