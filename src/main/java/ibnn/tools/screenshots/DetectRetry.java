/*
 * Posted to the UI thread when probing ends; it re-runs detectCaptureMethod, which now reads the
 * stored result.
 */
package ibnn.tools.screenshots;

final class DetectRetry implements Runnable
{
	final CaptureDetectTask task;
	
    DetectRetry(CaptureDetectTask task_in)
	{
		task=task_in;
	}
    public void run()
    {
        try
        {
            task.fragment.detectCaptureMethod();
        }
        catch ( java.lang.Exception e ) {}
    }
}
