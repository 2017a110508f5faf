// Stand-in for appcompat's AppCompatSeekBarHelper: the tick mark of a seek bar.
package unnamed;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

public final class TintDelegate {
    public final View view;
    public Drawable drawable;

    public TintDelegate(SeekBar view) {
        this.view = view;
    }

    // The framework SeekBar reads its own tick mark, so there is nothing more to load here.
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
    }

    public void drawTick(Canvas canvas) {
        if (drawable != null) {
            drawable.draw(canvas);
        }
    }
}
