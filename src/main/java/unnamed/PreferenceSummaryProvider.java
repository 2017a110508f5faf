/*
 * Builds preference summaries that show the current value, or the not_set string when it is empty.
 * It reads an EditTextPreference when kind is 4 and a ListPreference for any other kind. The menu
 * callback methods do nothing and report the events as unhandled.
 */
package unnamed;

import android.text.TextUtils;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import net.obdalin.timelog.activation.R;

public final class PreferenceSummaryProvider implements SubMenuCallback, PopupListener, SummarySource {
    public static PreferenceSummaryProvider editTextInstance;
    public static PreferenceSummaryProvider listInstance;

    public final int kind;

    public PreferenceSummaryProvider(int kind) {
        this.kind = kind;
    }

    public PreferenceSummaryProvider(ViewGroup viewGroup, int kind) {
        this.kind = kind;
    }

    public final CharSequence getSummary(Preference preference) {
        switch (kind) {
            case 4:
                EditTextPreference editTextPreference = (EditTextPreference) preference;
                // TextUtils.isEmpty treats null and zero-length alike, so an unset value and an
                // empty string both show not_set.
                return TextUtils.isEmpty(editTextPreference.text)
                        ? editTextPreference.context.getString(R.string.not_set)
                        : editTextPreference.text;
            default:
                // Any kind other than 4 casts to ListPreference, so pairing such a provider with
                // another preference type throws ClassCastException.
                ListPreference listPreference = (ListPreference) preference;
                return TextUtils.isEmpty(listPreference.getEntry()) ? listPreference.context.getString(R.string.not_set)
                        : listPreference.getEntry();
        }
    }

    @Override
    public void onCloseMenu(MenuBuilder menuBuilder, boolean allMenusAreClosing) {
    }

    @Override
    public void onMenuModeChange(MenuBuilder menuBuilder) {
    }

    @Override
    public boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        return false;
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder menuBuilder) {
        return false;
    }
}
