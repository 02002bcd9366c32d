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
}
