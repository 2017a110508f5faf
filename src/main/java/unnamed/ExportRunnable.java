/*
 * A Runnable that hands a stored result to AppUtils.handleActivationResult when run. Kind 0 passes
 * the StringBuilder's text with no file; any other kind passes the literal "update" with value
 * cast to File.
 */
package unnamed;

import android.app.Activity;

import java.io.File;
import java.io.Serializable;

public final class ExportRunnable implements Runnable {
    public final Activity activity;
    public final boolean finished;
    public final int kind;
    public final Serializable value;

    public ExportRunnable(Activity activity, Serializable value, boolean finished, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
        this.finished = finished;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // value must be a StringBuilder for kind 0; any other type throws
                // ClassCastException here.
                AppUtils.handleActivationResult(activity, ((StringBuilder) value).toString(), null, finished);
                return;
            default:
                AppUtils.handleActivationResult(activity, "update", (File) value, finished);
        }
    }
}
