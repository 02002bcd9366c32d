// Stand-in for the support library's fragment manager: hands on to the framework's
// android.app.FragmentManager.
package android.support.v4.app;

public class FragmentManager {
    final android.app.FragmentManager manager;

    FragmentManager(android.app.FragmentManager manager) { this.manager = manager; }

    public Fragment a(String tag) { return (Fragment) manager.findFragmentByTag(tag); }
    public f a() { return new f(manager.beginTransaction()); }
}
