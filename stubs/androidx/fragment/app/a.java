// Stand-in for the fragment library's Fragment, on the framework's android.app.Fragment.
package androidx.fragment.app;

import android.app.Fragment;
import android.content.Context;
import android.view.ViewGroup;

import unnamed.ActivityBase;
import unnamed.FragmentAnimInfo;

public class a extends Fragment {

    // The activity the fragment is attached to, null while detached.
    public ActivityBase host;

    // Set by an override that does not call super.
    public boolean superCalled;

    // Used only by the unreached library pieces: the fragment's id, animation info, container id
    // and container.
    public String d;
    public FragmentAnimInfo G;
    public int v;
    public ViewGroup C;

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

    // The child fragment manager.
    public b f() {
        return new b(this);
    }

    public void D(int nextAnim) {
    }
}
