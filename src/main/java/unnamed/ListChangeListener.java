package unnamed;

import androidx.preference.ListPreference;

/**
 * Change listener of the plain list settings (kinds 0 to 10, one per list in SettingsFragment):
 * the summary follows the chosen entry, and the value is accepted.
 */
public final class ListChangeListener implements PreferenceChangeListener {

	public final ListPreference preference;
	public final int kind;

	public ListChangeListener(ListPreference preference, int kind) {
		this.preference = preference;
		this.kind = kind;
	}

	@Override
	public final boolean onPreferenceChange(Object newValue) {
		int index = preference.findIndexOfValue((String) newValue);
		preference.setSummary(index >= 0 ? preference.entries[index] : null);
		return true;
	}
}
