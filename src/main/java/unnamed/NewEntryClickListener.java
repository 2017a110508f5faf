/*
 * Any dialog button click saves the stored name and value through Main.saveEntry and then shows
 * toast_new_successful as a long toast. Which button was pressed is ignored.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Toast;

import net.obdalin.timelog.Main;
import net.obdalin.timelog.activation.R;

public final class NewEntryClickListener implements DialogInterface.OnClickListener { 
	public final Main main;
	public final String name;
	public final String value;
	
	public NewEntryClickListener(Main main, String name, String value) {
		this.main = main;
		this.name = name;
		this.value = value;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		main.saveEntry(name, value);
	
		Toast.makeText(main, R.string.toast_new_successful,
		Toast.LENGTH_LONG).show();
	}
}
