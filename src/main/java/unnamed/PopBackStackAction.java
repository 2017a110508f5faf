/*
 * Pops the fragment back stack through popBackStackState, passing the stored index and flag 1.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public final class PopBackStackAction implements BackStackAction {
    public final FragmentManager manager;
    public final int index;

    public PopBackStackAction(FragmentManager manager, int index) {
        this.manager = manager;
        this.index = index;
    }

    @Override
    public final boolean execute(ArrayList records, ArrayList isRecordPop) {
        Fragment parent = manager.parent;
        // Returns false without calling popBackStackState only when parent is set and index is
        // negative.
        if (parent != null && index < 0 && parent.childFragmentManager().popBackStackImmediate()) {
            // The parent's child manager handled the pop, so this manager's own back stack is left
            // unchanged.
            return false;
        }

        return manager.popBackStackState(records, isRecordPop, index, 1);
    }
}
