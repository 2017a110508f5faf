// Stand-in for androidx.preference's Preference.OnPreferenceClickListener.
package unnamed;

import androidx.preference.Preference;

public interface PreferenceClickListener {

    boolean onPreferenceClick(Preference preference);
}
