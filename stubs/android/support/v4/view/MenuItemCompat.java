// Stand-in for the support library's MenuItemCompat, handing on to android.view.MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class MenuItemCompat {
    /** Shows the layout in place of the item. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    /** Shows the view in place of the item; null shows the item itself again. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
