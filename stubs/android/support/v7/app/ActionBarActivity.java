// Stand-in for the support library's ActionBarActivity: the framework's own action bar and
// action mode do the work.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class ActionBarActivity extends FragmentActivity {
    public ActionMode startSupportActionMode(final ActionMode.Callback callback) {
        final ActionMode[] mode = new ActionMode[1];
        android.view.ActionMode started = startActionMode(new android.view.ActionMode.Callback() {
            ActionMode wrap(android.view.ActionMode m) { if (mode[0] == null) mode[0] = new ActionMode(m); return mode[0]; }
            public boolean onCreateActionMode(android.view.ActionMode m, Menu menu) { return callback.onCreateActionMode(wrap(m), menu); }
            public boolean onPrepareActionMode(android.view.ActionMode m, Menu menu) { return callback.onPrepareActionMode(wrap(m), menu); }
            public boolean onActionItemClicked(android.view.ActionMode m, MenuItem item) { return callback.onActionItemClicked(wrap(m), item); }
            public void onDestroyActionMode(android.view.ActionMode m) { callback.onDestroyActionMode(wrap(m)); }
        });
        return started == null ? null : mode[0] != null ? mode[0] : (mode[0] = new ActionMode(started));
    }
}
