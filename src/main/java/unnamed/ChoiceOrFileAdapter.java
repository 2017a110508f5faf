/*
 * Backs two different lists with one adapter: the items of a choice dialog, whose checked flags
 * are applied to the dialog's list view, and the rows of a file browser, each showing a name with
 * a colored file or folder icon. The constructor that is called fixes mode, and getView casts
 * owner and items according to mode, so these three fields must always be set together by one
 * constructor.
 */
package unnamed;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertController$RecycleListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.obdalin.timelog.Filemanager;
import net.obdalin.timelog.activation.R;

public final class ChoiceOrFileAdapter extends ArrayAdapter
{
	/**
	 * 0 for the choice list and 1 for the file list; getView treats any value other than 0 as the
	 * file list.
	 */
	public final int mode;
	public final Object owner;
	/**
	 * The dialog's list view in mode 0, or the list of files in mode 1, which is the same list
	 * handed to the superclass.
	 */
	public final Object items;

	public ChoiceOrFileAdapter(final AlertParams owner, final ContextThemeWrapper themeWrapper, final int resource, final CharSequence[] objects, final AlertController$RecycleListView listView)
	{
		super(themeWrapper, resource, android.R.id.text1, objects);
		mode = 0;
		this.owner = owner;
		items = listView;
	}

	public ChoiceOrFileAdapter(final Filemanager activity, final Filemanager context, final ArrayList<File> directoryList)
	{
		super(context, R.layout.filemanager_row, android.R.id.text1, directoryList);
		mode = 1;
		owner = activity;
		items = directoryList;
	}

	@Override
	public final View getView(final int position, View view, final ViewGroup parent)
	{
		switch(mode)
		{
			// Choice list: restore the checked state of the item
			case 0:
			{
				view = super.getView(position, view, parent);
				final boolean[] checkedItems = ((AlertParams) owner).checkedItems;

				// Only true flags are applied, and a null array applies none, so a false flag
				// leaves the list view's current checked state as it is.
				if(checkedItems != null && checkedItems[position])
					((AlertController$RecycleListView) items).setItemChecked(position, true);

				return view;
			}

			// File manager row with an icon for files and folders
			default:
			{
				final Filemanager activity = (Filemanager) owner;

				// A recycled row is reused when one is passed; a new row is inflated only when
				// none is.
				if(view == null)
					view = activity.getLayoutInflater().inflate(R.layout.filemanager_row, parent, false);

				final File file = ((List<File>) items).get(position);
				final TextView label = view.findViewById(R.id.textview_text);
				label.setSingleLine(true);
				label.setText(file.getName());
				// The icon color follows buttonColor: "red" picks red, "gray" picks gray, and any
				// other value falls back to blue.
				int fileIcon = activity.buttonColor.equals("red") ? R.drawable.ic_listview_file_red : R.drawable.ic_listview_file_blue;

				if(activity.buttonColor.equals("gray"))
					fileIcon = R.drawable.ic_listview_file_gray;

				int folderIcon = activity.buttonColor.equals("red") ? R.drawable.ic_listview_folder_red : R.drawable.ic_listview_folder_blue;

				if(activity.buttonColor.equals("gray"))
					folderIcon = R.drawable.ic_listview_folder_gray;

				// Anything that is not a plain file, such as a directory, gets the folder icon.
				if(file.isFile())
					label.setCompoundDrawablesWithIntrinsicBounds(activity.getDrawable(fileIcon), null, null, null);

				else
					label.setCompoundDrawablesWithIntrinsicBounds(activity.getDrawable(folderIcon), null, null, null);

				return view;
			}
		}
	}
}
