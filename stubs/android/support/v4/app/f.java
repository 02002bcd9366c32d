// Stand-in for the support library's fragment transaction under its obfuscated name: hands on to
// the framework's android.app.FragmentTransaction.
package android.support.v4.app;

import android.app.FragmentTransaction;

public class f {
    final FragmentTransaction transaction;

    f(FragmentTransaction transaction) { this.transaction = transaction; }

    public f b(Fragment fragment) { transaction.remove(fragment); return this; }
    public f b(int containerId, Fragment fragment, String tag) { transaction.replace(containerId, fragment, tag); return this; }
    public int a() { return transaction.commit(); }
}
