// Stand-in for androidx.preference's Preference.SummaryProvider.
package unnamed;

import androidx.preference.Preference;

public interface SummarySource {

    CharSequence getSummary(Preference preference);
}
