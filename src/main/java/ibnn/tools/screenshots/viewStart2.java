/*
 * Applies theme and locale, then puts ScreenshotsFragment in as the whole content under the tag
 * "screenshots", but only when no saved state is being restored.
 */
package ibnn.tools.screenshots;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The screenshots page.
 */
public class viewStart2 extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.apply(this);
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, ScreenshotsFragment.newInstance(), "screenshots").commit();
	}
}
