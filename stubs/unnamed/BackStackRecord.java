// Stand-in for fragment's BackStackRecord: a recorded fragment transaction.
package unnamed;

import java.util.ArrayList;

public final class BackStackRecord {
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
}
