package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import net.obdalin.timelog.Filemanager;

/**
 * A tap in the file manager: ".." goes up, a directory is opened, and a file is returned as
 * "file_path" when the file manager was started for a result (the import and restore pickers).
 */
public final class FileItemClickListener implements AdapterView.OnItemClickListener {

    public final Filemanager filemanager;
    public final int mode;

    public FileItemClickListener(Filemanager filemanager, int mode) {
        this.filemanager = filemanager;
        this.mode = mode;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = (File) parent.getItemAtPosition(position);
        if (file.getName().equals("..")) {
            if (filemanager.currentDir.getParentFile() != null) {
                filemanager.currentDir = filemanager.currentDir.getParentFile();
            }
            filemanager.refreshFiles();
        } else if (file.isDirectory()) {
            filemanager.currentDir = file;
            filemanager.refreshFiles();
        } else if (filemanager.getCallingActivity() != null) {
            filemanager.setResult(Activity.RESULT_OK, new Intent().putExtra("file_path", file.getPath()));
            filemanager.finish();
        }
    }
}
