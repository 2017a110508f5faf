// Stand-in for androidx.preference.PreferenceGroup: a preference holding others.
package androidx.preference;

import android.content.Context;

import java.util.ArrayList;

import unnamed.PreferenceHost;

public class PreferenceGroup extends Preference {

    public final ArrayList<Preference> children = new ArrayList<>();

    public PreferenceGroup(Context context) {
        super(context);
    }

    /**
     * Only appends, with no ordering, no attach to a host already set and no change notice, unlike
     * the library.
     */
    public void addPreference(Preference preference) {
        children.add(preference);
    }

    // By key, recursively
    public Preference findPreference(CharSequence key) {
        if (key == null)
            return null;
        if (key.toString().equals(this.key))
            return this;
        for (Preference child : children) {
            if (key.toString().equals(child.key))
                return child;
            if (child instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) child).findPreference(key);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Override
    public void onAttachedToHierarchy(PreferenceHost host) {
        super.onAttachedToHierarchy(host);
        for (Preference child : children)
            child.onAttachedToHierarchy(host);
    }

    // Detaches the group from its host.
    public void onDetached() {
        host = null;
        for (Preference child : children) {
            if (child instanceof PreferenceGroup)
                ((PreferenceGroup) child).onDetached();
            else
                child.host = null;
        }
    }
}
