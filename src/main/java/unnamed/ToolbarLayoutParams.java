/*
 * Layout parameters that add weight, placement flags and a gravity field to BaseLayoutParams, each
 * constructor passing straight to the superclass.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ToolbarLayoutParams extends BaseLayoutParams {

	public int weightCode;
	public boolean hasStart, hasEnd, autoMargin, expanded;
	/**
	 * The int constructor gives its gravity only to the superclass, so this field stays 0 until
	 * set.
	 */
	public int gravity;

	public ToolbarLayoutParams(int _gravity) {
		super(_gravity);
	}

	public ToolbarLayoutParams(Context _context, AttributeSet _attrs) {
		super(_context, _attrs);
	}

	public ToolbarLayoutParams(ViewGroup.LayoutParams _source) {
		super(_source);
	}

}
