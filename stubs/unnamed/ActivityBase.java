// Stand-in for the androidx activity base (ComponentActivity/FragmentActivity): a framework
// Activity whose action bar the app reaches through getSupportActionBar().
package unnamed;

import android.app.Activity;

public class ActivityBase extends Activity {

    // The fragment controller; its host callbacks hold the fragment manager.
    public final FragmentController fragments = new FragmentController(new FragmentHostCallback(this));

    public SupportActionBar getSupportActionBar() {
        return getActionBar() == null ? null : new SupportActionBar(getActionBar());
    }
}
