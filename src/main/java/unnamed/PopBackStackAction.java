package unnamed;

import java.util.ArrayList;

public final class PopBackStackAction implements BackStackAction {
    public final androidx.fragment.app.b manager;
    public final int index;

    public PopBackStackAction(androidx.fragment.app.b manager, int index) {
        this.manager = manager;
        this.index = index;
    }

    @Override
    public final boolean execute(ArrayList records, ArrayList isRecordPop) {
        androidx.fragment.app.a q = manager.q;
        // Returns false without calling manager.R only when q is set and index is negative.
        if (q != null && index < 0 && q.f().Q()) {
            return false;
        }

        return manager.R(records, isRecordPop, index, 1);
    }
}
