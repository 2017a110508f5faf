/*
 * Holds a component name and its binder in final fields, both set by the constructor.
 */
package unnamed;

import android.content.ComponentName;
import android.os.IBinder;

public final class ComponentBinder
{
	public final ComponentName componentName;
	public final IBinder binder;

	public ComponentBinder(final ComponentName name, final IBinder binder)
	{
		componentName = name;
		this.binder = binder;
	}
}
