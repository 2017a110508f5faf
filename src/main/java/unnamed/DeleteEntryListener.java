/*
 * Removes one row from the Data table, then on success shows a toast, saves the protocol, records
 * the scroll position and reloads; any exception is logged and reported with a toast.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

// Deletes the selected protocol entry when the deletion has been confirmed

public final class DeleteEntryListener implements DialogInterface.OnClickListener
{
	public final Protocol protocol;
	public final int position;

	public DeleteEntryListener(final Protocol protocol, final int position)
	{
		this.protocol = protocol;
		this.position = position;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		SQLiteDatabase db = null;

		try
		{
			db = protocol.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
			// The _id comes from the protocol's loaded rows, so position must still index the list
			// that was shown when the dialog opened.
			db.execSQL("DELETE FROM Data WHERE _id=?;", new Object[] {protocol.rows.get(position).get("_id")});
			Toast.makeText(protocol, R.string.toast_entry_deleted, Toast.LENGTH_LONG).show();
			AppUtils.saveProtocol(protocol, "");
			protocol.saveScrollPosition(false);
			protocol.reloadData();
		}

		catch(final Exception error)
		{
			Log.v(null, error.toString());
			Toast.makeText(protocol, R.string.toast_delete_unsuccessful, Toast.LENGTH_LONG).show();
		}

		finally
		{
			// The database is closed on success and failure alike; db stays null if opening threw.
			if(db != null)
				db.close();
		}
	}
}
