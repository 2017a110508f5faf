// Stand-in for the fragment library's FragmentManager: the framework's FragmentManager of an
// activity, or the child manager of a fragment.
package androidx.fragment.app;

import android.app.Activity;

import java.util.ArrayList;

public class FragmentManager {

    public final Activity activity;

    // The parent fragment, null for an activity's manager.
    public Fragment parent;

    public FragmentManager(Activity activity) {
        this.activity = activity;
    }

    public FragmentManager(Fragment parent) {
        this.activity = null;
        this.parent = parent;
    }

    public android.app.FragmentManager manager() {
        return parent != null ? parent.getChildFragmentManager() : activity.getFragmentManager();
    }

    public boolean popBackStackImmediate() {
        return manager().popBackStackImmediate();
    }

    // Used only by the unreached back-stack pieces.
    public boolean popBackStackState(ArrayList records, ArrayList isRecordPop, int index, int flags) {
        return false;
    }
}
