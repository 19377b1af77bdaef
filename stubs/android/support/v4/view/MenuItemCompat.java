// Stand-in for the support library's MenuItemCompat: b(item) starts and a(item) stops the refresh spinner on an action item.
package android.support.v4.view;

import android.view.MenuItem;

import quran.tilawatequran.azkarsabahsaadelghamidi.R;

public class MenuItemCompat {
    /** Shows the app's spinning progress view in place of the item. */
    public static void b(MenuItem item) {
        item.setActionView(R.layout.action_refresh_progress);
    }

    /** Shows the item itself again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
