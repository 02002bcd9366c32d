// Stand-in for the support library's ActionMode under its obfuscated name, with its callback
// a_2: hands on to the framework's android.view.ActionMode.
package android.support.v7.c;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

public class a {
    final ActionMode mode;

    public a(ActionMode mode) { this.mode = mode; }

    public void a(CharSequence title) { mode.setTitle(title); }
    public void a(int resId) { mode.setTitle(resId); }
    public void c() { mode.finish(); }
    public void d() { mode.invalidate(); }

    public interface a_2 {
        boolean a(a mode, Menu menu);
        boolean b(a mode, Menu menu);
        boolean a(a mode, MenuItem item);
        void a(a mode);
    }
}
