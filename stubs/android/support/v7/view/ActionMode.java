// Stand-in for the support library's ActionMode, with its Callback: hands on to the framework's
// android.view.ActionMode.
package android.support.v7.view;

import android.view.Menu;
import android.view.MenuItem;

/**
 * Concrete here, unlike the library's abstract class, and without getMenu or setSubtitle.
 */
public class ActionMode {
    final android.view.ActionMode mode;

    public ActionMode(android.view.ActionMode mode) { this.mode = mode; }

    public void setTitle(CharSequence title) { mode.setTitle(title); }
    public void setTitle(int resId) { mode.setTitle(resId); }
    public void finish() { mode.finish(); }
    public void invalidate() { mode.invalidate(); }

    public interface Callback {
        boolean onCreateActionMode(ActionMode mode, Menu menu);
        boolean onPrepareActionMode(ActionMode mode, Menu menu);
        boolean onActionItemClicked(ActionMode mode, MenuItem item);
        void onDestroyActionMode(ActionMode mode);
    }
}
