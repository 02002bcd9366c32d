/*
 * Applies theme and locale, then hosts SettingsFragment as the whole content. The fragment is
 * added only on a fresh start, because after recreation the fragment manager restores it.
 */
package ibnn.tools.screenshots;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The settings page. It always returns RESULT_OK, so the start page applies what changed.
 */
public class viewSettings extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.apply(this);
		super.onCreate(savedInstanceState);
		setResult(RESULT_OK);
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, SettingsFragment.newInstance(), "settings").commit();
	}
}
