/*
 * Shows probe progress as tested over total method ids, for example 2 of 5 after the second failed
 * method; skipped when the bar was never created.
 */
package ibnn.tools.screenshots;

final class ProgressUpdate implements Runnable
{
	final CaptureDetectTask task;
	
    ProgressUpdate(CaptureDetectTask task_in)
	{
		task=task_in;
	}
    public void run()
    {
        try
        {
            if ( task.fragment.progressBar != null )
            {
                task.fragment.progressBar.setMax ( task.fragment.methodList.size() );
                task.fragment.progressBar.setProgress ( task.fragment.testedMethods.size() );
            }
        }
        catch ( java.lang.Exception e ) {}
    }
}
