/*
 * Runs on a worker thread started by SettingsFragment2.detectCaptureMethod. It tests each capture
 * method id by saving a test screenshot and checking the image it loads back. It shares the
 * fragment's methodList and testedMethods with the progress runnables it posts to the UI thread,
 * which draw tested against total. After the loop it stores screenshotmethodfound, 1 with the
 * working method id or 0 when none worked, and posts DetectRetry so detectCaptureMethod runs again
 * and now picks a screen state instead of starting another probe.
 */
package ibnn.tools.screenshots;

import android.graphics.Bitmap;

final class CaptureDetectTask implements Runnable
{
    /**
     * Owning fragment; its settings, lists and progress bar are read and written from this worker
     * thread.
     */
    final SettingsFragment2 fragment;

    CaptureDetectTask ( SettingsFragment2 fragment_in )
    {   
        fragment=fragment_in;
    }

    // Tries each capture method until one produces a non-empty test image
    public void run()
    {
        try
        {
            Thread.sleep ( 500 );
            // Folder the test file is written into and later loaded from; using the same value for
            // both keeps the load pointed at the saved file.
            String configData = ConfigUtils.getSaveFolder ( fragment.h(), fragment.settings );

            fragment.methodList.clear();
            fragment.testedMethods.clear();

            // The list is replaced by a fresh id list, and the progress runnables read its size
            // for the bar's max.
            fragment.methodList = CaptureUtils.getMethodIds();
            String found = "";

            for ( String method : fragment.methodList )
            {
                String[] returnValues = CaptureUtils.takeScreenshot
                (
                    fragment.h(),
                    method,
                    configData,
                    "tempteststart.png",
                    fragment.settings.getString( "sett_imageformat", "png" ),
                    null
                );

                // Counted before the result check, so a failed method still advances the progress
                // bar.
                fragment.testedMethods.add ( method );

                if ( returnValues != null && returnValues[0].equals ( "ok" ))
                {
                    Bitmap testBitmap = ConfigUtils.loadBitmap
                    (
                        configData + "tempteststart.png", 
						DeviceUtils.dpToPx ( fragment.h(), 100 ), 
						DeviceUtils.dpToPx ( fragment.h(), 100 )
                    );
                    // A method counts only if it reported "ok", the file decoded, and
                    // ConfigUtils.isBlank returned false; the bitmap is recycled either way before
                    // the next attempt.
                    boolean usable = ( testBitmap != null && !ConfigUtils.isBlank ( testBitmap ));

                    if ( testBitmap != null )
                        testBitmap.recycle();

                    if ( usable )
                    {
                        found = method;
                        // Stops at the first usable method, which skips the progress update below
                        // for it; ProgressComplete fills the bar instead.
                        break;
                    }
                }

                fragment.h().runOnUiThread ( new ProgressUpdate(this ) );
            }

            fragment.h().runOnUiThread ( new ProgressComplete(this ) );

            // Written before DetectRetry is posted, so detectCaptureMethod reads 0 or 1 rather
            // than -1, which would start another probe thread.
            if ( found.equals ( "" ))
            {
                fragment.settings.putInt ( "screenshotmethodfound", 0 );
            }
            else
            {
                fragment.settings.putInt ( "screenshotmethodfound", 1 );
                fragment.settings.putString ( "sett_capturemethod_type", found );
            }

            fragment.h().runOnUiThread ( new DetectRetry(this ) );
        }
        catch ( java.lang.Exception e ) {}


        try
        {
            // Separate try, so the spinner is hidden even when the probe block threw.
            fragment.h().runOnUiThread ( new HideProgress(this ) );
        }
        catch ( java.lang.Exception e ) {}
    }
}
