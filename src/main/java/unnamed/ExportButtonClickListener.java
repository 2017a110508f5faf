/*
 * One listener object serves a button, the dialog that button opens and that dialog's checkboxes,
 * because the dialog reports its clicks back to this same instance. In mode 0, checkedItems is
 * loaded when the dialog opens, flipped by each checkbox click and read when OK is pressed. The
 * two dialog callbacks therefore rely on onClick(View) having run first.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;

import net.obdalin.timelog.Export;
import net.obdalin.timelog.activation.R;

/**
 * The two choice buttons of the export screen, chosen by mode: 0 the data columns (a multi-choice
 * dialog whose OK stores them), 1 the file format (a single-choice dialog).
 */
public final class ExportButtonClickListener implements View.OnClickListener, DialogInterface.OnClickListener,
        DialogInterface.OnMultiChoiceClickListener {

    public final Export export;
    public final int mode;
    /**
     * Shared by all three callbacks; it stays null until the first mode-0 button click.
     */
    public boolean[] checkedItems;

    public ExportButtonClickListener(Export export, int mode) {
        this.export = export;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        AlertBuilder builder = new AlertBuilder(export);
        if (mode == 0) {
            checkedItems = AppUtils.getSelectedDataTypes(export);
            builder.setMultiChoiceItems(export.entryLabels, checkedItems, this);
            builder.setNegativeButton(R.string.button_cancel, new ButtonClickListener(1));
            builder.setPositiveButton(R.string.button_ok, this);
        } else {
            // There is no OK button here; a tap on a row goes straight to onClick(dialog, which)
            // with that row's index.
            builder.setSingleChoiceItems(R.array.entry_export, export.formatIndex, this);
        }
        builder.show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (mode == 0) {
            // OK: the checked values go to the "data" pref, their labels onto the button
            StringBuilder values = new StringBuilder();
            StringBuilder labels = new StringBuilder();
            for (int i = 0; i < checkedItems.length; i++) {
                if (checkedItems[i]) {
                    values.append(export.entryValues[i]).append(",");
                    labels.append(export.entryLabels[i]).append(", ");
                }
            }
            // Trims the trailing "," and ", " separators, so checking rows 0 and 2 gives "v0,v2"
            // and "L0, L2". With nothing checked, an empty string is stored.
            if (values.length() > 0) {
                values.setLength(values.length() - 1);
                labels.setLength(labels.length() - 2);
            }
            export.prefs.edit().putString("data", values.toString()).apply();
            export.dataButton.setText(labels.toString());
            export.dataButton.setError(null);
            export.errorView.setError(null);
        } else {
            // The index of a row in R.array.entry_export also indexes formatNames, so both lists
            // must keep the same order.
            export.formatIndex = which;
            export.formatButton.setText(export.formatNames[which]);
            dialog.dismiss();
        }
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Only updates the array; nothing is stored until OK is pressed.
        checkedItems[which] = isChecked;
    }
}
