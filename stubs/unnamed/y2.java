// Stand-in for the fragment library's BackStackRecord (a fragment transaction), committed through
// the framework's FragmentTransaction.
package unnamed;

import android.app.FragmentTransaction;

import androidx.fragment.app.a;
import androidx.fragment.app.b;

import java.util.ArrayList;

public class y2 {

    public final b manager;
    public final ArrayList<Object[]> ops = new ArrayList<>();

    public y2(b manager) {
        this.manager = manager;
    }

    // opcmd 1 adds, 2 replaces
    public void e(int containerViewId, a fragment, String tag, int opcmd) {
        ops.add(new Object[]{containerViewId, fragment, tag, opcmd});
    }

    public int d(boolean allowStateLoss) {
        FragmentTransaction transaction = manager.manager().beginTransaction();
        for (Object[] op : ops) {
            if ((Integer) op[3] == 2)
                transaction.replace((Integer) op[0], (a) op[1], (String) op[2]);
            else
                transaction.add((Integer) op[0], (a) op[1], (String) op[2]);
        }
        return allowStateLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
    }
}
