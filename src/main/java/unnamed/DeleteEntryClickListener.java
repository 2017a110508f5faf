/*
 * Confirming the dialog deletes the selected row from the Data table and copies that row's fields
 * into the protocol's shared preferences. It then posts an ongoing notification with id 0 that
 * opens Main, and finishes the protocol activity. All steps run in one try block, so a failure
 * skips the rest, logs the exception and cancels notification 0. The database is closed whenever
 * it was opened.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import net.obdalin.timelog.Main;
import net.obdalin.timelog.Protocol;
import net.obdalin.timelog.activation.R;

public final class DeleteEntryClickListener implements DialogInterface.OnClickListener {
	public final Protocol protocol;
	/**
	 * Index into protocol.rows. The map at this index supplies both the _ID to delete and the
	 * values saved to preferences.
	 */
	public final int position;
	
	public DeleteEntryClickListener(Protocol protocol, int position) {
		this.protocol = protocol;
		this.position = position;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		SQLiteDatabase db = null;
		
		// delete the entry 
		try {
			db = protocol.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null); 
			
			//delete the row
			String sql = "DELETE FROM Data WHERE " + BaseColumns._ID + "=?;";
			// The _ID is bound as a parameter. protocol.rows itself is not changed here, so the
			// same map can still be read for the preference writes below.
			db.execSQL(sql, new Object[] {protocol.rows.get(position).get(BaseColumns._ID)}); 
			
			//init the shared preferences editor
			protocol.prefsEditor = protocol.prefs.edit();
			
			// save all data from the deleted row to the shared preferences
			protocol.prefsEditor.putString("start", protocol.rows.get(position).get("start")); 
			// Several preference keys differ from the row keys: client goes to client_text,
			// project to project_text, activity to activity_text, rate to project_rate and tags to
			// tags_id.
			protocol.prefsEditor.putString("client_id", protocol.rows.get(position).get("client_id")); 
			protocol.prefsEditor.putString("client_text", protocol.rows.get(position).get("client")); 
			protocol.prefsEditor.putString("project_id", protocol.rows.get(position).get("project_id")); 
			protocol.prefsEditor.putString("project_text", protocol.rows.get(position).get("project")); 
			protocol.prefsEditor.putString("activity_id", protocol.rows.get(position).get("activity_id")); 
			protocol.prefsEditor.putString("activity_text", protocol.rows.get(position).get("activity")); 
			protocol.prefsEditor.putString("project_rate", protocol.rows.get(position).get("rate")); 
			protocol.prefsEditor.putString("tags_id", protocol.rows.get(position).get("tags")); 
			protocol.prefsEditor.putString("notes", protocol.rows.get(position).get("notes")); 
			protocol.prefsEditor.commit();
			
			Intent notificationIntent = new Intent(protocol, Main.class);
	        PendingIntent contentIntent = PendingIntent.getActivity(protocol, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			// build the notification
	        NotificationBuilder builder = new NotificationBuilder(protocol, protocol.getString(R.string.activity_app_name));
	        Notification template = builder.notification;
	        template.icon = R.drawable.ic_stat_rec;
	        template.tickerText = NotificationBuilder.limitLength(protocol.getString(R.string.notification_ticker));
	        builder.contentTitle = NotificationBuilder.limitLength(protocol.getString(R.string.activity_app_name));
	        builder.contentText = NotificationBuilder.limitLength(protocol.getString(R.string.notification_text));
	        template.when = System.currentTimeMillis();
	        builder.contentIntent = contentIntent;
	        Notification notification = builder.build();
	        
	        //mark the notification as ongoing
	        notification.flags = Notification.FLAG_ONGOING_EVENT;
	        
			// Display notification in status bar
			protocol.notificationManager = (NotificationManager) protocol.getSystemService(Context.NOTIFICATION_SERVICE);
			
			protocol.notificationManager.notify(0, notification);
			
			//close the activity
			protocol.finish();
		} catch (Exception e) {
				// On any exception the activity is not finished. Cancelling id 0 removes a
				// notification that may already have been posted in the try block.
				Log.v(null, e.toString());
				protocol.notificationManager.cancel(0);
		}finally{
			// db stays null when opening the database threw, so only an opened database is closed.
			if(db != null) db.close();
		}
	}
}
