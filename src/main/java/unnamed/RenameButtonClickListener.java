/*
 * OK handler of the file manager's rename dialog. It trims the typed name and builds the target in
 * the file's own directory from that name plus the stored extension. An empty name or a target
 * that already exists puts an error on the field and leaves the dialog open. An unchanged name
 * only closes the dialog. Any other name renames the file, closes the dialog and has the file
 * manager refresh its list.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;

import java.io.File;

import net.obdalin.timelog.Filemanager;
import net.obdalin.timelog.activation.R;

/**
 * OK of the file manager's rename dialog: renames the file to the entered name with its old
 * extension; the dialog stays open while the name is empty or taken.
 */
public final class RenameButtonClickListener implements View.OnClickListener {

    public final Filemanager filemanager;
    public final EditText nameField;
    public final String oldName;
    public final File file;
    public final String extension;
    public final AppDialog dialog;

    public RenameButtonClickListener(Filemanager filemanager, EditText nameField, String oldName, File file,
                                     String extension, AppDialog dialog) {
        this.filemanager = filemanager;
        this.nameField = nameField;
        this.oldName = oldName;
        this.file = file;
        this.extension = extension;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        String name = nameField.getText().toString().trim();
        // Built before the checks from the trimmed text, so a name of "report" with extension
        // ".csv" points at report.csv next to the current file.
        File target = new File(file.getParentFile(), name + extension);
        if (name.isEmpty()) {
            nameField.setError(filemanager.getString(R.string.toast_file_filename_empty));
        } else if (name.equals(oldName)) {
            // This test comes before the exists test. When oldName is the current base name, the
            // target is the file itself, which exists and would otherwise be reported as taken.
            dialog.dismiss();
        } else if (target.exists()) {
            nameField.setError(filemanager.getString(R.string.toast_file_exists));
        } else {
            file.renameTo(target);
            dialog.dismiss();
            // Refreshes only after a rename, so the list shows the new name.
            filemanager.refreshFiles();
        }
    }
}
