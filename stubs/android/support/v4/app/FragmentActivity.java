// Stand-in for the support library's FragmentActivity: a framework Activity whose fragment
// manager and menu refresh go by the obfuscated names d() and b().
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    public FragmentManager d() { return new FragmentManager(getFragmentManager()); }
    public void b() { invalidateOptionsMenu(); }
}
