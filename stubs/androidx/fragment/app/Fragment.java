// Stand-in for the fragment library's Fragment, on the framework's android.app.Fragment.
package androidx.fragment.app;

import android.content.Context;
import android.view.ViewGroup;

import unnamed.ActivityBase;
import unnamed.FragmentAnimInfo;

public class Fragment extends android.app.Fragment {

    // The activity the fragment is attached to, null while detached.
    public ActivityBase host;

    // Set by an override that does not call super.
    public boolean superCalled;

    // The container id and tag a transaction adds the fragment with.
    public int containerId;
    public String tag;

    // Used only by the unreached library pieces: the fragment's id, animation info and container.
    public String who;
    public FragmentAnimInfo animationInfo;
    public ViewGroup container;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (ActivityBase) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    public final ActivityBase requireActivity() {
        if (host == null)
            throw new IllegalStateException("Fragment " + this + " not attached to an activity.");
        return host;
    }

    public final Context requireContext() {
        return requireActivity();
    }

    public FragmentManager childFragmentManager() {
        return new FragmentManager(this);
    }

    public void setNextAnim(int nextAnim) {
    }
}
