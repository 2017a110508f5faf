// Stand-in for androidx.preference.ListPreference: one value out of a list, chosen in a
// single-choice dialog of its entries.
package androidx.preference;

import android.app.AlertDialog;
import android.content.Context;

public class ListPreference extends Preference {

    public CharSequence[] entries;
    public CharSequence[] entryValues;
    public String value;

    public ListPreference(Context context) {
        super(context);
    }

    public int findIndexOfValue(String value) {
        if (value != null && entryValues != null)
            for (int i = entryValues.length - 1; i >= 0; i--)
                if (entryValues[i].toString().equals(value))
                    return i;
        return -1;
    }

    public CharSequence getEntry() {
        int index = findIndexOfValue(value);
        return index >= 0 && entries != null ? entries[index] : null;
    }

    /**
     * Always persists and notifies, unlike the library, which skips an unchanged value.
     */
    public void setValue(String value) {
        this.value = value;
        persistString(value);
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setValue(getPersistedString((String) defaultValue));
    }

    /**
     * Shows its own dialog here, while the library leaves the dialog to the preference fragment.
     */
    @Override
    protected void onClick() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(entries, findIndexOfValue(value), (dialog, which) -> {
                    dialog.dismiss();
                    String newValue = entryValues[which].toString();
                    if (callChangeListener(newValue))
                        setValue(newValue);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
