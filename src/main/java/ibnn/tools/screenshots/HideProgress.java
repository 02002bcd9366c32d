/*
 * Turns off the host activity's indeterminate spinner that detectCaptureMethod switched on when
 * probing began.
 */
package ibnn.tools.screenshots;

final class HideProgress implements Runnable
{
	final CaptureDetectTask task;
    HideProgress(CaptureDetectTask task_in)
	{
		task=task_in;
	}
    public void run()
    {
        try { task.fragment.h().setProgressBarIndeterminateVisibility ( false ); } catch ( java.lang.Exception | java.lang.Error e ) {}
    }
}
