// Stand-in for fragment's FragmentTransaction.Op: one operation of a transaction.
package unnamed;

public final class BackStackOp {
    public int cmd;
    public androidx.fragment.app.Fragment fragment;
    public int enterAnim;
    public int exitAnim;
    public int popEnterAnim;
    public int popExitAnim;
    // Lifecycle states, saved by ordinal.
    public Enum<?> oldState;
    public Enum<?> newState;
}
