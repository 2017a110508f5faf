package unnamed;

import android.content.DialogInterface;

import java.io.File;
import java.util.List;

import net.obdalin.timelog.Filemanager;
import net.obdalin.timelog.Select;

/**
 * Mode 1: the File manager's delete confirmation, which deletes data (a File) and reloads the
 * list. Mode 2: a name picked in Select's adopt list (data) goes into the open dialog's name field.
 */
public final class AdoptItemClickListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final Object data;
    public final int mode;

    public AdoptItemClickListener(Object owner, Object data, int mode) {
        this.owner = owner;
        this.data = data;
        this.mode = mode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 1:
                ((File) data).delete();
                ((Filemanager) owner).refreshFiles();
                break;
            case 2:
                ((Select) owner).nameField.setText((String) ((List<?>) data).get(which));
                break;
        }
    }
}
