// Stand-in for appcompat's AppCompatTextHelper as TaskRunnable kind 4 uses it (a pending font for a text view).
package unnamed;

import android.graphics.Typeface;
import android.widget.TextView;

public class TypefaceTarget {

    public boolean active;
    public TextView view;
    public Typeface typeface;
}
