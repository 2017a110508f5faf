// Stand-in for androidx.preference.Preference: a keyed setting persisted in the default
// preferences, with a title, a summary and click/change listeners.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

import unnamed.PreferenceChangeListener;
import unnamed.PreferenceClickListener;
import unnamed.PreferenceHost;

public class Preference {

    public final Context context;
    public PreferenceChangeListener onChangeListener;
    public PreferenceClickListener onClickListener;
    public String key;
    public CharSequence title;
    public CharSequence summary;
    public Object defaultValue;
    public boolean persistent = true;
    public PreferenceHost host;

    public Preference(Context context) {
        this.context = context;
    }

    public void setSummary(CharSequence summary) {
        this.summary = summary;
        notifyChanged();
    }

    // Attaches to the hierarchy: loads the persisted value, or persists the default.
    public void onAttachedToHierarchy(PreferenceHost host) {
        // Calls onSetInitialValue only while persisting, and does so even with a null default,
        // whereas the library skips a null default but also applies a non-null one when not
        // persisting.
        this.host = host;
        if (shouldPersist())
            onSetInitialValue(host.getSharedPreferences().contains(key) ? null : defaultValue);
    }

    protected void onSetInitialValue(Object defaultValue) {
    }

    // The preference's own click, then the click listener.
    public void performClick() {
        // No enabled check and no intent launch, unlike the library.
        onClick();
        if (onClickListener != null)
            onClickListener.onPreferenceClick(this);
    }

    protected void onClick() {
    }

    public boolean callChangeListener(Object newValue) {
        return onChangeListener == null || onChangeListener.onPreferenceChange(newValue);
    }

    public boolean shouldPersist() {
        return host != null && persistent && key != null;
    }

    protected String getPersistedString(String defaultReturnValue) {
        return shouldPersist() ? host.getSharedPreferences().getString(key, defaultReturnValue) : defaultReturnValue;
    }

    protected boolean getPersistedBoolean(boolean defaultReturnValue) {
        return shouldPersist() ? host.getSharedPreferences().getBoolean(key, defaultReturnValue) : defaultReturnValue;
    }

    protected void persistString(String value) {
        if (shouldPersist()) {
            SharedPreferences.Editor editor = host.getEditor();
            editor.putString(key, value);
            host.tryApply(editor);
        }
    }

    protected void persistBoolean(boolean value) {
        if (shouldPersist()) {
            SharedPreferences.Editor editor = host.getEditor();
            editor.putBoolean(key, value);
            host.tryApply(editor);
        }
    }

    protected void notifyChanged() {
        if (host != null && host.adapter != null)
            host.adapter.notifyDataSetChanged();
    }
}
