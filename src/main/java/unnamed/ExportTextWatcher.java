package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import net.obdalin.timelog.Export;

/**
 * Clears the error of the export's file name field as soon as it is edited.
 */
public final class ExportTextWatcher implements TextWatcher {

    public final Export export;
    public final int mode;

    public ExportTextWatcher(Export export, int mode) {
        this.export = export;
        this.mode = mode;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        export.fileNameField.setError(null);
    }
}
