// Stand-in for the fragment library's host callbacks of an activity: holds its fragment manager.
package unnamed;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

public class FragmentHostCallback {

    public final FragmentManager fragmentManager;

    public FragmentHostCallback(Activity activity) {
        fragmentManager = new FragmentManager(activity);
    }
}
