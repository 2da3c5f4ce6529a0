package com.valrovo.flapix.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valrovo.flapix.R;
import com.valrovo.flapix.custom.SquareImageView;

import java.io.File;

/**
 * One square thumbnail per extracted frame for the horizontal strip; the item at
 * selected_position is drawn with an accent-coloured frame.
 */
public class FramesRecyclerAdapter extends RecyclerView.Adapter<FramesRecyclerAdapter.ViewHolder> {
    Context context;
    File[] files;
    ItemClickListener itemClickListener;
    /**
     * Index of the highlighted thumbnail; the default 0 highlights the first file. It is read only
     * in onBindViewHolder, so a new value shows only after the old and new rows are rebound.
     */
    public int selected_position = 0;

    public interface ItemClickListener {
        void onItemClick(int position, View v);

        boolean onItemLongClick(int position, View v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        SquareImageView imageView;
        /**
         * Set on every bind and read by both click listeners, so a recycled holder reports the row
         * it shows now.
         */
        int position;

        public ViewHolder(SquareImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }

    public FramesRecyclerAdapter(Context context, File[] files) {
        this.context = context;
        this.files = files;
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 2 dp in pixels, truncated by the cast: density 3 gives 6 px, and density 1.5 gives 3 px.
        // The same value is used for both margin and padding.
        int px = (int) (2 * context.getResources().getDisplayMetrics().density);
        SquareImageView imageView = new SquareImageView(context);
        // Width wraps and height fills the strip.
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(px, px, px, px);
        imageView.setLayoutParams(params);
        // The background shows only in this padding ring around the cropped image, so the accent
        // colour appears as a thin border on the selected item.
        imageView.setPadding(px, px, px, px);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        final ViewHolder holder = new ViewHolder(imageView);
        // The position read here is the one set by the last bind of this holder.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.position, v);
                }
            }
        });
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemClickListener != null) {
                    // The listener's return value decides whether the long press is consumed. With
                    // no listener it reports false, which leaves the press unhandled.
                    return itemClickListener.onItemLongClick(holder.position, v);
                }
                return false;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.position = position;
        // Both branches set a colour because a recycled holder would otherwise keep the accent
        // from the row it showed before.
        if (position == selected_position) {
            holder.imageView.setBackgroundColor(context.getColor(R.color.colorAccent));
        } else {
            holder.imageView.setBackgroundColor(Color.TRANSPARENT);
        }
        ImageLoader.getInstance().displayImage(Uri.parse("file://" + files[position].toString()).toString(), holder.imageView);
    }

    @Override
    public int getItemCount() {
        return files.length;
    }
}
