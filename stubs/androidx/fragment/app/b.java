// Stand-in for the fragment library's FragmentManager: the framework's FragmentManager of an
// activity, or the child manager of a fragment.
package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentManager;

import java.util.ArrayList;

public class b {

    public final Activity activity;

    // The parent fragment, null for an activity's manager.
    public a q;

    public b(Activity activity) {
        this.activity = activity;
    }

    public b(a parent) {
        this.activity = null;
        this.q = parent;
    }

    public FragmentManager manager() {
        return q != null ? q.getChildFragmentManager() : activity.getFragmentManager();
    }

    // popBackStackImmediate
    public boolean Q() {
        return manager().popBackStackImmediate();
    }

    // Used only by the unreached back-stack pieces.
    public boolean R(ArrayList records, ArrayList isRecordPop, int index, int flags) {
        return false;
    }
}
