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

    public void addPreference(Preference preference) {
        children.add(preference);
    }

    // findPreference: by key, recursively
    public Preference z(CharSequence key) {
        if (key == null)
            return null;
        if (key.toString().equals(this.key))
            return this;
        for (Preference child : children) {
            if (key.toString().equals(child.key))
                return child;
            if (child instanceof PreferenceGroup) {
                Preference found = ((PreferenceGroup) child).z(key);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Override
    public void k(PreferenceHost host) {
        super.k(host);
        for (Preference child : children)
            child.k(host);
    }

    // Detaches the group from its host.
    public void n() {
        host = null;
        for (Preference child : children) {
            if (child instanceof PreferenceGroup)
                ((PreferenceGroup) child).n();
            else
                child.host = null;
        }
    }
}
