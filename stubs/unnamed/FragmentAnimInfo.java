// Stand-in for fragment's Fragment.AnimationInfo: the transition and animation of a fragment.
package unnamed;

public final class FragmentAnimInfo {
    public int transition;
    public int animationRes;
}
