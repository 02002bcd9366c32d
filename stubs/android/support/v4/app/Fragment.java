// Stand-in for the support library's Fragment. It is the framework's android.app.DialogFragment,
// which acts as a plain fragment when it is added to a container, so the DialogFragment stand-in
// is a Fragment. The framework's getActivity() is final and gives a plain Activity, so h() gives
// the host as the FragmentActivity that the support library's getActivity() returns.
package android.support.v4.app;

public class Fragment extends android.app.DialogFragment {
    public final FragmentActivity h() { return (FragmentActivity) getActivity(); }
}
