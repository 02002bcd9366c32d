// Stand-in for the support library's DialogFragment under its obfuscated name: the framework's
// DialogFragment (the base of the Fragment stand-in) does the work.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class b extends Fragment {
    @Override public final Dialog onCreateDialog(Bundle savedInstanceState) { return c(savedInstanceState); }

    public Dialog c(Bundle savedInstanceState) { return super.onCreateDialog(savedInstanceState); }
    // A dialog that closes after its fragment left the manager (a recreate) has nothing to remove.
    public void a() { if (getFragmentManager() != null) dismiss(); }
    public void a(FragmentManager manager, String tag) { show(manager.manager, tag); }
}
