// Stand-in for androidx.preference.CheckBoxPreference: a boolean setting toggled by a click.
package androidx.preference;

import android.content.Context;

public class CheckBoxPreference extends Preference {

    public boolean checked;

    public CheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * Always persists and notifies, unlike the library, which skips an unchanged value.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        persistBoolean(checked);
        notifyChanged();
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        setChecked(getPersistedBoolean(defaultValue != null && (Boolean) defaultValue));
    }

    @Override
    protected void onClick() {
        boolean newValue = !checked;
        if (callChangeListener(newValue))
            setChecked(newValue);
    }
}
