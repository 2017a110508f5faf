// Stand-in for appcompat's merged ViewPropertyAnimatorListener of the action-mode popup.
package unnamed;

import android.animation.AnimatorListenerAdapter;

public final class PopupAnimationListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object host;

    public PopupAnimationListener(int kind, Object host) {
        this.kind = kind;
        this.host = host;
    }
}
