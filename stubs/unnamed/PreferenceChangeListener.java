// Stand-in for androidx.preference's Preference.OnPreferenceChangeListener, called with the new value.
package unnamed;

public interface PreferenceChangeListener {

    boolean onPreferenceChange(Object newValue);
}
