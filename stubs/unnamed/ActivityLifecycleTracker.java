// Stand-in for core's ActivityRecreator.LifecycleCheckCallbacks as TaskRunnable kinds 1 and 2 use it.
package unnamed;

import android.app.Application;

public abstract class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public Object token;
}
