package unnamed;

import android.view.View;

public abstract class AccessibilityHelper
{
	// Marks the view as a heading for accessibility services
	public static void setHeading(final View textView)
	{
		// View.setAccessibilityHeading exists only from API level 28, so callers must check the
		// version.
		textView.setAccessibilityHeading(true);
	}
}
