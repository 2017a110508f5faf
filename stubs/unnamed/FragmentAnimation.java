// Stand-in for fragment's FragmentAnim.AnimationOrAnimator: a view Animation or an Animator.
package unnamed;

import android.animation.Animator;
import android.view.animation.Animation;

public final class FragmentAnimation {
    public final Animation animation;
    public final Animator animator;

    public FragmentAnimation(Animation animation) {
        this.animation = animation;
        this.animator = null;
    }

    public FragmentAnimation(Animator animator) {
        this.animation = null;
        this.animator = animator;
    }
}
