/*
 * Exposes a SwitchCompat's thumb position as a Property, reading the mThumbPosition field directly
 * and writing through setThumbPosition; both casts require a SwitchCompat target and a Float
 * value.
 */
package unnamed;

import android.util.Property;

import androidx.appcompat.widget.SwitchCompat;

public final class SwitchThumbProperty extends Property
{
	public SwitchThumbProperty(final Class nativeClass, final String name)
	{
		super(nativeClass, name);
	}

	@Override
	public final Object get(final Object toggle)
	{
		return ((SwitchCompat) toggle).mThumbPosition;
	}

	@Override
	public final void set(final Object toggle, final Object position)
	{
		((SwitchCompat) toggle).setThumbPosition((Float) position);
	}
}
