// Stand-in for fragment's BackStackRecord: a recorded fragment transaction, committed through the
// framework's FragmentTransaction.
package unnamed;

import android.app.FragmentTransaction;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public final class BackStackRecord {
    public final FragmentManager manager;
    public final ArrayList ops = new ArrayList();
    public boolean addToBackStack;
    public int transition;
    public String name;
    public int index;
    public int titleRes;
    public CharSequence title;
    public int shortTitleRes;
    public CharSequence shortTitle;
    public ArrayList sourceNames;
    public ArrayList targetNames;
    public boolean reorderingAllowed;

    public BackStackRecord(FragmentManager manager) {
        this.manager = manager;
    }

    // opcmd 1 adds, 2 replaces
    public void doAddOp(int containerViewId, Fragment fragment, String tag, int opcmd) {
        // Overwrites tag and container without the library's check against changing them.
        fragment.containerId = containerViewId;
        fragment.tag = tag;
        BackStackOp op = new BackStackOp();
        op.cmd = opcmd;
        op.fragment = fragment;
        ops.add(op);
    }

    /**
     * Ignores addToBackStack, the name, the transition and the animations, unlike the library.
     */
    public int commitInternal(boolean allowStateLoss) {
        FragmentTransaction transaction = manager.manager().beginTransaction();
        for (Object item : ops) {
            BackStackOp op = (BackStackOp) item;
            if (op.cmd == 2)
                transaction.replace(op.fragment.containerId, op.fragment, op.fragment.tag);
            else
                transaction.add(op.fragment.containerId, op.fragment, op.fragment.tag);
        }
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
