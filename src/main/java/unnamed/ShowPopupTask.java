/*
 * Runnable for two deferred window jobs, picked by kind. Kind 0 invalidates the panels whose flags
 * were gathered in the container, then clears those flags. Other kinds show the action mode popup
 * along the top of the window and fade its view in.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.Window;

public final class ShowPopupTask implements Runnable {
    public final OverlayContainer popupHolder;
    public final int kind;

    public ShowPopupTask(OverlayContainer holder, int kind) {
        this.kind = kind;
        popupHolder = holder;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                OverlayContainer holder = popupHolder;
                holder.actionModePopup.showAtLocation(holder.actionModeView, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
                ViewAnimation previous;
                // Cancels a running fade so two animations don't drive the alpha at once.
                if ((previous = holder.fadeAnimation) != null) {
                    previous.cancel();
                }
                if (holder.subDecorInstalled) {
                    View subDecor = holder.subDecor;
                    // The fade runs only when the sub-decor is installed and laid out; otherwise
                    // the view is made fully opaque and visible at once.
                    if (subDecor != null && subDecor.isLaidOut()) {
                        PopupAnimationListener listener = new PopupAnimationListener(0, this);
                        holder.actionModeView.setAlpha(0.0F);
                        ViewAnimation animation = ViewCompatHelper.getViewAnimation(holder.actionModeView);
                        animation.alpha(1F);
                        holder.fadeAnimation = animation;
                        animation.setListener(listener);
                        return;
                    }
                }
                holder.actionModeView.setAlpha(1.0F);
                holder.actionModeView.setVisibility(View.VISIBLE);
                break;
            }
            case 0:
                OverlayContainer container = popupHolder;
                // Each bit of invalidatePanelFeatures requests one panel; with the value 4097 both
                // panels below are invalidated.
                if ((container.invalidatePanelFeatures & 1) != 0) {
                    container.invalidatePanel(Window.FEATURE_OPTIONS_PANEL);
                }
                if ((container.invalidatePanelFeatures & 4096) != 0) {
                    container.invalidatePanel(108);
                }
                // Clearing the posted flag and the mask lets a later request post a new task.
                container.invalidatePanelPosted = false;
                container.invalidatePanelFeatures = 0;
                break;
        }
    }
}
