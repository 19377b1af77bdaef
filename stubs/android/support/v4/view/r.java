// Stand-in for the support library's ViewCompat under its obfuscated name r, handing on to android.view.View.
package android.support.v4.view;

import android.view.View;

public class r {
    /** Redraws the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
