// Stand-in for the androidx activity base (ComponentActivity/FragmentActivity): a framework
// Activity whose action bar the app reaches through getSupportActionBar() and k().
package unnamed;

import android.app.Activity;

public class ActivityBase extends Activity {

    public SupportActionBar getSupportActionBar() {
        return getActionBar() == null ? null : new SupportActionBar(getActionBar());
    }

    public SupportActionBar k() {
        return getSupportActionBar();
    }
}
