// Stand-in for the support library's RecyclerView: a scrolling row or column holding one view
// per adapter item (no recycling).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        // Rebinds that item's holder.
        public final void notifyItemChanged(int position) {
            if (recyclerView != null) {
                // Rebinds at once, where the real RecyclerView defers the rebind to its next
                // layout pass.
                recyclerView.rebind(position);
            }
        }

        @SuppressWarnings("unchecked")
        final void bind(ViewHolder holder, int position) {
            onBindViewHolder((VH) holder, position);
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        boolean isVertical() {
            return false;
        }

        // Brings that item into view.
        public void scrollToPosition(int position) {
            if (recyclerView != null) {
                recyclerView.scrollToItem(position);
            }
        }
    }

    private LayoutManager layoutManager;
    private Adapter<?> adapter;
    private final List<ViewHolder> holders = new ArrayList<>();
    private ViewGroup scroller;
    private int pendingScrollPosition = -1;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        layout.recyclerView = this;
        populate();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        // Null is not accepted here, while the real setAdapter(null) clears the list.
        adapter.recyclerView = this;
        populate();
    }

    // Builds the scrolling row (or column) with one bound holder per item, once both an adapter
    // and a layout manager are set.
    private void populate() {
        removeAllViews();
        holders.clear();
        scroller = null;
        if (adapter == null || layoutManager == null) {
            return;
        }
        LinearLayout inner = new LinearLayout(getContext());
        if (layoutManager.isVertical()) {
            inner.setOrientation(LinearLayout.VERTICAL);
            scroller = new ScrollView(getContext());
            scroller.addView(inner, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            inner.setOrientation(LinearLayout.HORIZONTAL);
            scroller = new HorizontalScrollView(getContext());
            scroller.addView(inner, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            // Every item gets its own holder up front with view type 0, and none are recycled,
            // unlike the real RecyclerView.
            ViewHolder holder = adapter.onCreateViewHolder(inner, 0);
            adapter.bind(holder, i);
            holders.add(holder);
            inner.addView(holder.itemView);
        }
    }

    void rebind(int position) {
        if (position < 0 || position >= holders.size()) {
            return;
        }
        adapter.bind(holders.get(position), position);
    }

    // Scrolls now if the items are laid out, otherwise once the next layout pass is done.
    void scrollToItem(int position) {
        if (position < 0 || position >= holders.size()) {
            return;
        }
        if (isLaidOut() && !isLayoutRequested()) {
            applyScroll(position);
        } else {
            pendingScrollPosition = position;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (pendingScrollPosition >= 0) {
            int position = pendingScrollPosition;
            pendingScrollPosition = -1;
            if (position < holders.size()) {
                applyScroll(position);
            }
        }
    }

    // Scrolls by the least amount that shows the whole item (its start edge if it is larger than
    // the visible area).
    private void applyScroll(int position) {
        View item = holders.get(position).itemView;
        if (layoutManager.isVertical()) {
            scroller.scrollTo(0, scrollToShow(item.getTop(), item.getBottom(), scroller.getScrollY(), scroller.getHeight()));
        } else {
            scroller.scrollTo(scrollToShow(item.getLeft(), item.getRight(), scroller.getScrollX(), scroller.getWidth()), 0);
        }
    }

    private static int scrollToShow(int start, int end, int scroll, int visible) {
        if (end > scroll + visible) {
            scroll = end - visible;
        }
        return Math.min(scroll, start);
    }
}
