// Stand-in for androidx.preference.PreferenceManager: the store of a preference hierarchy
// (packageName + "_preferences", the default preferences) and the screen it shows.
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.BaseAdapter;

import androidx.preference.PreferenceScreen;

public class PreferenceHost {

    public final Context context;
    // While set, edits collect in editor and are applied by the caller.
    public boolean noCommit;
    public SharedPreferences.Editor editor;
    public PreferenceScreen preferenceScreen;
    // The list showing preferenceScreen, refreshed when a preference changes.
    public BaseAdapter adapter;

    public PreferenceHost(Context context) {
        this.context = context;
    }

    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor getEditor() {
        if (!noCommit)
            return getSharedPreferences().edit();
        if (editor == null)
            editor = getSharedPreferences().edit();
        return editor;
    }

    public void tryApply(SharedPreferences.Editor editor) {
        if (!noCommit)
            editor.apply();
    }
}
