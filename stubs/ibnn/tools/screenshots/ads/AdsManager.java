// Plain stand-in for the ad network: it shows no ad and fetches nothing.
package ibnn.tools.screenshots.ads;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

public class AdsManager {
	private LinearLayout container;

	public AdsManager(Context context) {
	}

	/** Remembers the container; adds nothing to it. */
	public void loadBanner(Activity activity, LinearLayout container, String placement) {
		this.container = container;
	}

	public void showBanner() {
	}

	public void pause() {
	}

	public void resume() {
	}

	/** Forgets the container. */
	public void destroyBanner() {
		container = null;
	}

	public void release() {
	}
}
