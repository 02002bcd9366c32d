/*
 * Applies theme and locale, inflates the start layout and adds the start fragment once. The two
 * callbacks only rebuild the options menu, once the capture method check has ended or the service
 * has been switched.
 */
package ibnn.tools.screenshots;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The start page: SettingsFragment2 under the tag "start". The large-screen layout also holds
 * R.id.fragment_right, which SettingsFragment2 fills with the screenshots.
 */
public class viewStart1 extends ActionBarActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeHelper.apply(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_start);
		// Only on a fresh start; after recreation the fragment manager restores the fragment under
		// the same tag.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_main, SettingsFragment2.newInstance(), "start").commit();
	}
	
	/**
	 * The options menu reads "screenshotmethodfound", so it is rebuilt once the check is done.
	 */
	public void onCaptureMethodChecked() {
		supportInvalidateOptionsMenu();
	}
	
	public void onCaptureServiceToggled() {
		supportInvalidateOptionsMenu();
	}
}
