/*
 * Both constructors pass straight to GridView, covering creation in code and from XML; the one
 * change is that clearChoices also drops the activated look of attached cells.
 */
package ibnn.tools.screenshots;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The screenshots grid, usable from the layout.
 */
public class GridViewCompat extends GridView {
	public GridViewCompat(Context context) {
		super(context);
	}
	
	public GridViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/** Clears the choices and the selection look of the cells on screen, which the grid leaves. */
	@Override
	public void clearChoices() {
		super.clearChoices();
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setActivated(false);
	}
}
