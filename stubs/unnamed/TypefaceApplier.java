// Stand-in for core's ResourcesCompat.FontCallback as TaskRunnable kind 6 uses it.
package unnamed;

import android.graphics.Typeface;

public interface TypefaceApplier {

    void apply(Typeface typeface);
}
