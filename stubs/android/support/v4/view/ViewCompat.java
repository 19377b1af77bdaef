// Stand-in for the support library's ViewCompat, handing on to android.view.View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {
    /** Redraws the view on the next animation frame. */
    public static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }
}
