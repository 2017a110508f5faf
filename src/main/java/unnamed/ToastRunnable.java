package unnamed;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a long toast; posted to the UI thread by background tasks.
 */
public final class ToastRunnable implements Runnable {

    public final Activity activity;
    public final String text;
    public final int mode;

    public ToastRunnable(Activity activity, String text, int mode) {
        this.activity = activity;
        this.text = text;
        this.mode = mode;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
