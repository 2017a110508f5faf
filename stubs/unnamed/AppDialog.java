// Stand-in for appcompat's AlertDialog: the framework's AlertDialog that AlertBuilder fills.
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

public class AppDialog extends AlertDialog {

    public AppDialog(Context context) {
        super(context);
    }
}
