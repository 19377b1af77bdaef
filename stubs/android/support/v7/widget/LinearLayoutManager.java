// Stand-in for the support library's LinearLayoutManager: scrolling and positions of a RecyclerView's vertical list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** Puts the row at the top of the list, once the list is laid out (as RecyclerView does). */
    public void scrollToPosition(final int position) {
        if (recyclerView != null) {
            final ListView list = recyclerView.list;
            list.post(new Runnable() {
                @Override
                public void run() {
                    list.setSelection(position);
                }
            });
        }
    }

    /** The first row shown whole, or -1 when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return -1;
        }
        ListView list = recyclerView.list;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getTop() >= 0 && row.getBottom() <= list.getHeight()) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return -1;
    }
}
