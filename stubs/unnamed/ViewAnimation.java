// Stand-in for core's ViewPropertyAnimatorCompat, over the view's own ViewPropertyAnimator.
package unnamed;

import android.view.View;

import java.lang.ref.WeakReference;

public final class ViewAnimation {
    public WeakReference<View> viewRef;

    public void cancel() {
        View view = viewRef.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    /**
     * Returns void here, unlike core's ViewPropertyAnimatorCompat.alpha, which returns the
     * animator for chaining.
     */
    public void alpha(float value) {
        View view = viewRef.get();
        if (view != null) {
            view.animate().alpha(value);
        }
    }

    public void setListener(PopupAnimationListener listener) {
        View view = viewRef.get();
        if (view != null) {
            view.animate().setListener(listener);
        }
    }
}
