// Stand-in for the fragment library's host callbacks of an activity: holds its fragment manager.
package unnamed;

import android.app.Activity;

import androidx.fragment.app.b;

public class h7 {

    public final b q;

    public h7(Activity activity) {
        q = new b(activity);
    }
}
