// Stand-in for appcompat's AlertController.AlertParams: what AlertBuilder puts into the dialog.
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertParams {

    public final Context context;
    public int iconId;
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
    public boolean cancelable = true;
    public View view;
    public int viewLayoutResId;
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemClickListener;
    public boolean[] checkedItems;
    public DialogInterface.OnMultiChoiceClickListener multiChoiceListener;
    public boolean singleChoice;
    public int checkedItem = -1;

    /**
     * Stores only the context; appcompat's AlertParams also gets a LayoutInflater from it here.
     */
    public AlertParams(Context context) {
        this.context = context;
    }
}
