// Stand-in for androidx.preference.EditTextPreference: the member its summary provider reads.
package androidx.preference;

import android.content.Context;

public class EditTextPreference extends Preference {

    public String text;

    public EditTextPreference(Context context) {
        super(context);
    }
}
