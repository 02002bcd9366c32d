// Stand-in for the support library's DialogFragment: the framework's DialogFragment (the base of
// the Fragment stand-in) does the work.
package android.support.v4.app;

public class DialogFragment extends Fragment {
    // A dialog that closes after its fragment left the manager (a recreate) has nothing to remove.
    @Override public void dismiss() { if (getFragmentManager() != null) super.dismiss(); }
    public void show(FragmentManager manager, String tag) { show(manager.manager, tag); }
}
