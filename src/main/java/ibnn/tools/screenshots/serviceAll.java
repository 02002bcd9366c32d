package ibnn.tools.screenshots;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class serviceAll extends Service {
	static volatile boolean running = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		running = true;
	}
	
	@Override
	public void onDestroy() {
		running = false;
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
