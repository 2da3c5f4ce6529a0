// Stand-in for the support library's LinearLayoutManager: picks a horizontal row or vertical
// column for the stand-in RecyclerView (reverseLayout is ignored).
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;

    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        // Unlike the real manager, item order never reverses.
        this.orientation = orientation;
    }

    @Override
    boolean isVertical() {
        return orientation == VERTICAL;
    }
}
