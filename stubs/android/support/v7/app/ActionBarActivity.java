// Stand-in for the support library's ActionBarActivity: the framework's own action bar and
// action mode do the work.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.c.a;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class ActionBarActivity extends FragmentActivity {
    public a a(final a.a_2 callback) {
        final a[] mode = new a[1];
        ActionMode started = startActionMode(new ActionMode.Callback() {
            a wrap(ActionMode m) { if (mode[0] == null) mode[0] = new a(m); return mode[0]; }
            public boolean onCreateActionMode(ActionMode m, Menu menu) { return callback.a(wrap(m), menu); }
            public boolean onPrepareActionMode(ActionMode m, Menu menu) { return callback.b(wrap(m), menu); }
            public boolean onActionItemClicked(ActionMode m, MenuItem item) { return callback.a(wrap(m), item); }
            public void onDestroyActionMode(ActionMode m) { callback.a(wrap(m)); }
        });
        return started == null ? null : mode[0] != null ? mode[0] : (mode[0] = new a(started));
    }
}
