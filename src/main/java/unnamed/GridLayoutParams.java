/*
 * Layout params that add position and offset fields. Only the width-height constructor sets
 * position to -1 and offset to 0; the other constructors leave both at 0.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class GridLayoutParams extends LayoutParamsBase {
	public int position;
	public int offset;
	
	public GridLayoutParams(int width, int height) {
		super(width, height);
		this.position = -1;
		this.offset = 0;
	}
	public GridLayoutParams(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	public GridLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}
	public GridLayoutParams(ViewGroup.MarginLayoutParams source) {
		super(source);
	}
}
