// Stand-in for core's NotificationManagerCompat: posts notifications through the framework's manager.
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class Notifier {

    public final NotificationManager notificationManager;

    public Notifier(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notify(int id, Notification notification) {
        notificationManager.notify(null, id, notification);
    }
}
