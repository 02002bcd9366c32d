/*
 * Wraps a horizontal ProgressDialog for a detection run. Callers report with setProgress and check
 * isRunning to stop; show starts a run, while a cancel, dismiss or release ends it.
 */
package ibnn.tools.screenshots;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The settings page's progress dialog for detection. Cancelling it ends the run: isRunning is false
 * from then on until the next show.
 */
public final class ProgressHelper {
	Context context;
	ProgressDialog dialog;
	/**
	 * volatile so a value written by the cancel listener on one thread is seen by a reader on
	 * another.
	 */
	volatile boolean running = false;
	int done = 0, total = 0;
	
	public ProgressHelper(Context context) {
		this.context = context;
	}
	
	/**
	 * Values set before show are kept and applied when the dialog is made.
	 */
	public void setProgress(int done, int total) {
		this.done = done;
		this.total = total;
		if (dialog != null) {
			dialog.setMax(total);
			dialog.setProgress(done);
		}
	}
	
	public void show() {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMessage(context.getString(R.string.detecting) + "...");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				running = false;
			}
		});
		dialog.setMax(total);
		dialog.setProgress(done);
		running = true;
		dialog.show();
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public void dismiss() {
		running = false;
		if (dialog != null)
			dialog.dismiss();
	}
	
	public void release() {
		dismiss();
		dialog = null;
		context = null;
	}
}
