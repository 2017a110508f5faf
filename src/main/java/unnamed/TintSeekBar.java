/*
 * A SeekBar that hands extra drawable work to a TintDelegate. The delegate reads its attributes in
 * the constructor. The overrides keep the delegate's drawable in step with the view's state and
 * draw its tick marks after the bar itself.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import net.obdalin.timelog.activation.R;

public final class TintSeekBar
  extends SeekBar
{
  public final TintDelegate delegate = new TintDelegate(this);
  
  public TintSeekBar(Context context, AttributeSet attrs)
  {
    super(context, attrs, R.attr.seekBarStyle);
    delegate.loadFromAttributes(attrs, R.attr.seekBarStyle);
  }
  
  @Override
  public final void drawableStateChanged()
  {
    super.drawableStateChanged();
    View view = delegate.view;
    Drawable drawable = delegate.drawable;
    // setState returns true only when the drawable's appearance changed, so the view is redrawn
    // only then.
    if ((drawable != null) && (drawable.isStateful()) && (drawable.setState(view.getDrawableState()))) {
      view.invalidateDrawable(drawable);
    }
  }
  
  @Override
  public final void jumpDrawablesToCurrentState()
  {
    super.jumpDrawablesToCurrentState();
    Drawable drawable = delegate.drawable;
    if (drawable != null) {
      drawable.jumpToCurrentState();
    }
  }
  
  @Override
  public final synchronized void onDraw(Canvas canvas)
  {
    super.onDraw(canvas);
    // Drawn after super.onDraw, so the ticks appear over the bar.
    delegate.drawTick(canvas);
  }
}
