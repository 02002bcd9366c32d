// Stand-in for the support library's MenuItem helper under its obfuscated name.
package android.support.v4.view;

import android.view.MenuItem;

public final class l {
    public static void a(MenuItem item, int actionEnum) { item.setShowAsAction(actionEnum); }
}
