/*
 * Entry point after boot: it checks the broadcast's action first, reads the start-on-boot flag
 * from the shared default PreferenceStore, and only then starts serviceAll.
 */
package ibnn.tools.screenshots;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the capture service after boot while "sett_startonboot" is on.
 */
public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Other actions are dropped before the store is opened, and a missing key counts as off,
		// so nothing starts at boot until the flag is stored as true.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) && new PreferenceStore(context).getBoolean("sett_startonboot", false))
			context.startService(new Intent(context, serviceAll.class));
	}
}
