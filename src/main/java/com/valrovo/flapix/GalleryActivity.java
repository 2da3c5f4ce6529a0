/*
 * Shows every .mp4 file found anywhere under the Flapix directory in a grid, newest first, with a
 * banner ad. refreshGridView rebuilds the list from disk: it clears mediaFiles, walks the tree
 * with getAllFilesOfDir, sorts the result into files and hands that array to a new adapter, so a
 * grid position always indexes files. A tap opens the share screen for that file. A long press
 * offers share or delete, and a confirmed, successful delete rescans the directory.
 */
package com.valrovo.flapix;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrovo.flapix.Adapters.GridGalleryAdapter;
import com.valrovo.flapix.Utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class GalleryActivity extends AppCompatActivity {
    AdView adView;
    ImageButton btnGoBack;
    GridGalleryAdapter downloadsAdapter;
    /**
     * Sorted snapshot behind the grid; click positions index into it.
     */
    File[] files;
    GridView gridView;
    /**
     * Collects matches during a scan. refreshGridView clears it first, or each rescan would add
     * every file again.
     */
    final List<File> mediaFiles = new ArrayList<>();
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Allows one reload after a failed ad load; a second failure stops retrying.
     */
    boolean mTryAgain = true;

    /**
     * Adds each .mp4 file under directory, going depth-first into subdirectories; null starts at
     * the Flapix directory. Only names ending in lowercase ".mp4" match.
     */
    public void getAllFilesOfDir(File directory) {
        if (directory == null) {
            directory = Utils.getFlapixDirectory();
        }
        File[] fList = directory.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so such a
        // directory adds nothing.
        if (fList != null) {
            for (File file : fList) {
                if (file != null) {
                    if (file.isDirectory()) {
                        getAllFilesOfDir(file);
                    } else if (file.getName().endsWith(".mp4")) {
                        this.mediaFiles.add(file);
                    }
                }
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        this.btnGoBack = (ImageButton) findViewById(R.id.btnGoBack);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.adView = (AdView) findViewById(R.id.adViewGallery);
        this.adView.setAdListener(new AdListener() {
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (GalleryActivity.this.mTryAgain) {
                    GalleryActivity.this.adView.loadAd(new AdRequest.Builder().build());
                    GalleryActivity.this.mTryAgain = false;
                }
            }
        });
        // First load; the listener above makes at most one more attempt.
        this.adView.loadAd(new AdRequest.Builder().build());
        this.gridView = (GridView) findViewById(R.id.gridBliteGallery);
        refreshGridView();
        this.btnGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back opens the main screen instead of finishing this one.
                Utils.openMainActivity(GalleryActivity.this);
            }
        });
        this.gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> gV, View v, final int position, long id) {
                PopupMenu popupGridItemMenu = new PopupMenu(GalleryActivity.this, v);
                popupGridItemMenu.getMenuInflater().inflate(R.menu.grid_item_menu, popupGridItemMenu.getMenu());
                popupGridItemMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getItemId() == R.id.share_grid_item_menu_button) {
                            Utils.share(GalleryActivity.this, GalleryActivity.this.files[position], "jpg", "");
                        } else if (item.getItemId() == R.id.delete_grid_item_menu_button) {
                            new MaterialDialog.Builder(GalleryActivity.this).title(R.string.confirm_delete).content(R.string.confirm_delete_dialog_content).positiveText(R.string.yes).negativeText(R.string.cancel).onPositive(new MaterialDialog.SingleButtonCallback() {
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // The cached bitmap is removed by file name before the file
                                    // itself. The grid is rebuilt and the toast shown only if the
                                    // file delete succeeds, so a failed delete leaves the grid as
                                    // it was.
                                    Utils.deleteBitmapFromCacheDir(GalleryActivity.this, GalleryActivity.this.files[position].getName());
                                    if (GalleryActivity.this.files[position].delete()) {
                                        GalleryActivity.this.refreshGridView();
                                        Toast.makeText(GalleryActivity.this, R.string.file_deleted, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }).show();
                        }
                        return false;
                    }
                });
                popupGridItemMenu.show();
                return true;
            }
        });
        this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                Utils.openShareActivity(GalleryActivity.this, GalleryActivity.this.files[position]);
            }
        });
    }

    /**
     * Must run after gridView is found, since it sets a new adapter on it each time.
     */
    public void refreshGridView() {
        this.mediaFiles.clear();
        getAllFilesOfDir(null);
        this.files = sortFiles();
        this.downloadsAdapter = new GridGalleryAdapter(this, this.files);
        this.gridView.setAdapter(this.downloadsAdapter);
    }

    /**
     * Copies mediaFiles into an array and sorts it by last-modified time.
     */
    public File[] sortFiles() {
        File[] files = this.mediaFiles.toArray(new File[this.mediaFiles.size()]);
        // Newest files first
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File r, File l) {
                // The arguments are swapped, so larger times sort first: with r at 100 and l at
                // 200 the result is positive and l comes before r. Files with equal times keep
                // their scan order, because this sort is stable.
                return Long.valueOf(l.lastModified()).compareTo(Long.valueOf(r.lastModified()));
            }
        });
        return files;
    }
}
