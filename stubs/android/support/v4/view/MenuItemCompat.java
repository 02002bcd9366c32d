// Stand-in for the support library's MenuItem helper.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    public static void setShowAsAction(MenuItem item, int actionEnum) { item.setShowAsAction(actionEnum); }
}
