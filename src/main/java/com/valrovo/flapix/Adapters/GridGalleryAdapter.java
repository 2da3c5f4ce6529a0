/*
 * Feeds a grid with one fixed-height ImageView per video file, reusing views that the grid passes
 * back as convertView. getView looks for a cached thumbnail keyed by the video's file name and
 * decodes it if present. Otherwise it extracts a mini thumbnail from the video and stores it for
 * the next call. getItem returns the File itself, and item ids are simply positions.
 */
package com.valrovo.flapix.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valrovo.flapix.Utils.Utils;

import java.io.File;

/**
 * One thumbnail per saved video for the gallery grid. A thumbnail is made from the video once and
 * kept in the cache folder under the video's file name; a plain colour stands in when none can be
 * made.
 */
public class GridGalleryAdapter extends BaseAdapter {
    Context context;
    File[] files;

    public GridGalleryAdapter(Context context, File[] files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int i) {
        return files[i];
    }

    @Override
    public long getItemId(int i) {
        // Ids are positions, so they change whenever the files array is reordered.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Only new views get layout setup: full width and 120 dp tall, so 360 px at density 3.
        // Recycled views keep the settings they were created with.
        if (convertView == null) {
            imageView = new ImageView(context);
            int height = (int) (120 * context.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView = (ImageView) convertView;
        }

        File file = files[i];
        Bitmap thumb;
        // The cache key is only the file name, so two videos with the same name in different
        // folders share one thumbnail.
        if (Utils.checkBitmapInCacheDir(context, file.getName())) {
            thumb = BitmapFactory.decodeFile(Utils.getBitmapFromCacheDir(context, file.getName()).getPath());
        } else {
            // A null result, such as for a file with no readable frame, is not cached, so the
            // extraction is tried again on the next getView.
            thumb = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumb != null) {
                Utils.addBitmapToCachDir(context, thumb, file.getName());
            }
        }

        if (thumb != null) {
            imageView.setImageBitmap(thumb);
        } else {
            // Set on every miss so that a recycled view never keeps the previous video's bitmap.
            imageView.setImageDrawable(new ColorDrawable(0xFF607D8B));
        }
        return imageView;
    }
}
