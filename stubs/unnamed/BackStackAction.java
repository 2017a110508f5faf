// Stand-in for fragment's FragmentManager.OpGenerator: adds the records of a pending action.
package unnamed;

import java.util.ArrayList;

public interface BackStackAction {
    boolean execute(ArrayList records, ArrayList isRecordPop);
}
