// Stand-in for appcompat's ActionBar: the calls the app makes, passed to the framework's action bar.
package unnamed;

import android.app.ActionBar;

public class SupportActionBar {

    public final ActionBar actionBar;

    public SupportActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
