package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class ParentTouchListener
  implements View.OnTouchListener
{
  @Override
  public final boolean onTouch(View view, MotionEvent event)
  {
    // Keep the parent from intercepting the touches of this view
    view.getParent().requestDisallowInterceptTouchEvent(true);
    view.performClick();
    // Returning false leaves the event to the view's own handling.
    return false;
  }
}
