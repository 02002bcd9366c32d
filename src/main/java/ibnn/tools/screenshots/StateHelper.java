/*
 * Static factories for the views those pages build in code; each call makes a fresh view, and
 * sizes go through DeviceUtils.dpToPx so padding scales with density.
 */
package ibnn.tools.screenshots;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Makes the views that the start and settings pages build in code.
 */
public final class StateHelper {
	public static LinearLayout createContainer(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Fills the parent both ways, as the root of a page.
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		return layout;
	}
	
	public static ScrollView createScrollView(Context context) {
		ScrollView view = new ScrollView(context);
		// Stretches the child to the viewport's height when the content is shorter.
		view.setFillViewport(true);
		return view;
	}
	
	public static LinearLayout createSection(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Full width but only as tall as its children, for stacking inside a container.
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return layout;
	}
	
	public static TextView createHeader(Context context, String text) {
		TextView view = createTextView(context, text);
		view.setTextAppearance(context, android.R.style.TextAppearance_Large);
		view.setTypeface(Typeface.DEFAULT_BOLD);
		// 10 dp above and 5 dp below set a header off from what follows.
		view.setPadding(0, DeviceUtils.dpToPx(context, 10), 0, DeviceUtils.dpToPx(context, 5));
		return view;
	}
	
	public static TextView createLabel(Context context, String text) {
		TextView view = createTextView(context, text);
		view.setPadding(0, DeviceUtils.dpToPx(context, 5), 0, 0);
		return view;
	}
	
	public static View createDivider(Context context) {
		View view = new View(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(context, 1)));
		view.setBackgroundColor(ResourceUtils.isDarkTheme(context) ? 0xFF444444 : 0xFFCCCCCC);
		return view;
	}
	
	/**
	 * A spinner whose item views are TextViews showing the given names, so a listener can match the
	 * selected view's text.
	 */
	public static Spinner createSpinner(Context context, String[] names) {
		Spinner spinner = new Spinner(context);
		// simple_spinner_item lays out the closed spinner's item, and the dropdown layout the open
		// list.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}
	
	public static TextView createTextView(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		// Medium text is the base that the header, label and message factories start from.
		view.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		return view;
	}
	
	public static TextView createMessage(Context context, String text) {
		TextView view = createTextView(context, text);
		// 10 dp above and below, more room than a label's 5 dp top.
		view.setPadding(0, DeviceUtils.dpToPx(context, 10), 0, DeviceUtils.dpToPx(context, 10));
		return view;
	}
}
