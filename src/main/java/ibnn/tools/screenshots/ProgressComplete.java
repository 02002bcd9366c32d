/*
 * Fills the progress bar when probing ends by setting both max and progress to the number of
 * method ids; does nothing when the bar was never created.
 */
package ibnn.tools.screenshots;

final class ProgressComplete implements Runnable
{
	final CaptureDetectTask task;
    ProgressComplete(CaptureDetectTask task_in)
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
                task.fragment.progressBar.setProgress ( task.fragment.methodList.size() );
            }
        }
        catch ( java.lang.Exception e ) {}
    }
}
