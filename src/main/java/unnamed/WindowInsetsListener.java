/*
 * Decides how much of the top system inset the anchor view absorbs as margin and how much is
 * passed on to the view the listener is attached to. While the anchor is shown, a reflected
 * computeFitSystemWindows call on the decor fills overlapRect. A guard view as tall as the inset
 * is created lazily in the decor and then kept in sync with it. The rects and the guard view live
 * on host.presenter and are reused across calls.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import java.lang.reflect.Method;

import net.obdalin.timelog.activation.R;

// Adjusts the anchor view's top margin and the status guard view to the received top inset
public final class WindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final PanelMenuCallback host;

    public WindowInsetsListener(final PanelMenuCallback host) {
        this.host = host;
    }
    
    @Override
    public WindowInsets onApplyWindowInsets(final View v, final WindowInsets insets) {
        InsetsHolder compatInsets = insets == null ? null : new InsetsHolder(insets);
        final WindowInsets windowInsets = compatInsets.insets;
        // Only the top inset is adjusted; the left, right and bottom insets pass through.
        final int topInset = windowInsets.getSystemWindowInsetTop();
        
        // Update the status bar insets if they've changed
        final OverlayContainer overlayContainer = host.presenter;
        
        final Context context = overlayContainer.context;
        final View mAnchorView = overlayContainer.anchorView;
        
        // show stays false unless the anchor has margin layout params, is shown and a guard view
        // exists, so in every other case the guard is hidden below.
        boolean show = false, changed = false;
        // Starts equal to topInset, so the insets are rebuilt below only when this value is set to
        // zero.
        int overlayTopMargin = topInset;
        
        if (mAnchorView != null && mAnchorView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) overlayContainer.anchorView.getLayoutParams();
            
            if (overlayContainer.anchorView.isShown()) {
                // Both rects are created together on first use and reused on later passes.
                if (overlayContainer.insetsRect == null) {
                    overlayContainer.insetsRect = new Rect();
                    overlayContainer.overlapRect = new Rect();
                }
                
                final Rect insets2 = overlayContainer.insetsRect;
                final Rect overlapInsets = overlayContainer.overlapRect;
                
                // Apply the received top inset
                insets2.set(0, topInset, 0, 0);
                // Compute insets that moves outside of current decor, if the method is available
                final Method computeFitSystemWindows = ViewReflection.computeFitSystemWindowsMethod;
                // If the method was not found or the call throws, overlapInsets keeps its earlier
                // content (all zeros on the first pass), so the full inset becomes the margin.
                if (computeFitSystemWindows != null) {
                    try {
                        computeFitSystemWindows.invoke(overlayContainer.decor, insets2, overlapInsets);
                    } catch (final Exception e) {
                        Log.d("ViewUtils", "Could not invoke computeFitSystemWindows", e);
                    }
                }
                // Match the resulting insets to the margins
                final int newMargin = overlapInsets.top == 0 ? topInset : 0;
                // The guard view is created or resized only when the margin actually changes.
                if (lp.topMargin != newMargin) {
                    changed = true;
                    lp.topMargin = newMargin;
                    
                    final View mGuardView = overlayContainer.guardView;
                    if (mGuardView == null) {
                        // Index -1 appends the guard as the last child of decor, full width and
                        // topInset tall.
                        overlayContainer.guardView = new View(context);
                        overlayContainer.guardView.setBackgroundColor(context.getResources().getColor(R.color.abc_input_method_navigation_guard));
                        overlayContainer.decor
                                .addView(overlayContainer.guardView, -1,
                                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topInset));
                        
                    } else {
                        final ViewGroup.LayoutParams glp = mGuardView.getLayoutParams();
                        if (glp.height != topInset) {
                            glp.height = topInset;
                            overlayContainer.guardView
                                    .setLayoutParams(glp);
                        }
                    }
                }
                
                // The guard view takes the top inset unless the overlay is enabled
                show = overlayContainer.guardView != null;
                // Example: guard present, overlay off and topInset 63 forward a top inset of 0;
                // with the overlay on, 63 is forwarded.
                if (!overlayContainer.overlayEnabled && show) {
                    overlayTopMargin = 0;
                }
            } else {
                // reset top margin
                if (lp.topMargin != 0) {
                    changed = true;
                    lp.topMargin = 0;
                }
            }
            
            // Layout params are reapplied only on a change, because setLayoutParams requests a new
            // layout.
            if (changed) {
                overlayContainer.anchorView.setLayoutParams(lp);
            }
        }
        
        final View mGuardView = overlayContainer.guardView;
        if (mGuardView != null) {
            mGuardView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (topInset != overlayTopMargin) {
            // The other sides are copied so that only the top value differs in the replacement.
            final int sbL = windowInsets.getSystemWindowInsetLeft();
            final int sbR = windowInsets.getSystemWindowInsetRight();
            final int sbB = windowInsets.getSystemWindowInsetBottom();
            
            compatInsets = new InsetsHolder(windowInsets.replaceSystemWindowInsets(sbL, overlayTopMargin, sbR, sbB));
        }
        
        WindowInsets unwrappedInsets = compatInsets.insets;
        // The view's own inset handling runs on the adjusted insets, because a set listener takes
        // over the view's default dispatch.
        final WindowInsets result = v.onApplyWindowInsets(unwrappedInsets);
        // Copy the result if the view changed the insets
        if (!result.equals(unwrappedInsets)) {
            // Copies the view's result into a new instance when it differs from what was passed
            // in.
            unwrappedInsets = new WindowInsets(result);
        }
        final InsetsHolder resultInsets = unwrappedInsets == null ? null : new InsetsHolder(unwrappedInsets);
 
        return resultInsets != null ? resultInsets.insets : null;
    }
    
  }
