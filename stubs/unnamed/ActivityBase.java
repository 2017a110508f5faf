// Stand-in for the androidx activity base (ComponentActivity/FragmentActivity): a framework
// Activity whose action bar the app reaches through getSupportActionBar().
package unnamed;

import android.app.Activity;

public class ActivityBase extends Activity {

    // The fragment controller; f.a holds the host callbacks (h7) with the fragment manager.
    public final FragmentController f = new FragmentController(new h7(this));

    public SupportActionBar getSupportActionBar() {
        return getActionBar() == null ? null : new SupportActionBar(getActionBar());
    }
}
