// Stand-in for the support library's fragment transaction: hands on to the framework's
// android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction {
    final android.app.FragmentTransaction transaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) { this.transaction = transaction; }

    public FragmentTransaction remove(Fragment fragment) { transaction.remove(fragment); return this; }
    public FragmentTransaction replace(int containerId, Fragment fragment, String tag) { transaction.replace(containerId, fragment, tag); return this; }
    public int commit() { return transaction.commit(); }
}
