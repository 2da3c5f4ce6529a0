/*
 * Lets the user pick one frame of a video clip and pass it to the editor. On create it lists the
 * temp frames directory. If frames are already there, loadFrames shows them at once; otherwise
 * frame extraction from vidsource.mp4 starts behind a progress dialog. A horizontal thumbnail
 * strip, a range seek bar and a large preview all show one selection, and each way of changing it
 * updates selectedFramePosition, the adapter's selected_position and the saved "selectedFrame"
 * preference together. Done copies the chosen frame to frame.jpg in the temp directory before the
 * editor opens.
 */
package com.valrovo.flapix;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.valrovo.flapix.Adapters.FramesRecyclerAdapter;
import com.valrovo.flapix.Utils.FfmpegVideoTasks;
import com.valrovo.flapix.Utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class FramesActivity extends AppCompatActivity {
    FramesRecyclerAdapter adapter;
    /**
     * Kept in a field so that loadFrames can give it to each new adapter it builds.
     */
    FramesRecyclerAdapter.ItemClickListener itemClickListener;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Frame files in clip order once loadFrames has run; positions from the strip, the seek bar
     * and Done all index into it.
     */
    File[] list;
    private LinearLayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    ImageView photoView;
    ImageButton btnGoBack, btnDone;
    RelativeLayout layoutTitleBar;
    RangeSeekBar rsbFrames;
    SharedPreferences prefs;
    /**
     * 0-based index into list of the frame in the preview, which Done copies; every change also
     * sets adapter.selected_position to the same value.
     */
    int selectedFramePosition;

    boolean doublePressedToExit = false;

    /**
     * Builds a fresh adapter over the given frames, restores the saved selection and syncs
     * preview, strip and seek bar to it. When onCreate calls it directly, itemClickListener is
     * still null here; onCreate then attaches the listener to this same adapter, because
     * this.adapter now points to it. A call made after onCreate has finished passes the listener
     * straight away.
     */
    public void loadFrames(File[] listOfFragments) {
        // listFiles gives no order: the frames are sorted by name, which is their order in the clip.
        Arrays.sort(listOfFragments);
        this.list = listOfFragments;
        adapter = new FramesRecyclerAdapter(this, list);
        adapter.setOnItemClickListener(itemClickListener);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(adapter);
        // A saved index from a clip with more frames than this one falls back to the first frame.
        int pos = prefs.getInt("selectedFrame", 0);
        if (pos >= list.length) {
            pos = 0;
        }
        Log.e("pos", "" + pos);
        // The preview is loaded from disk by file URI through the shared ImageLoader, which
        // onCreate initialises before any load.
        ImageLoader.getInstance().displayImage(Uri.parse("file://" + list[pos].toString()).toString(), this.photoView);

        // Position 0 needs no scroll. For any other position the strip scrolls there, and items 0
        // and pos are both redrawn so each rebinds against the new selected_position.
        if (pos > 0) {
            mRecyclerView.getLayoutManager().scrollToPosition(pos);
            adapter.selected_position = pos;
            adapter.notifyItemChanged(0);
            adapter.notifyItemChanged(pos);
        }
        selectedFramePosition = pos;
        // The seek bar counts frames from 1, so its max thumb sits at pos + 1: with 30 frames and
        // a saved index of 4, the range is 1..30 and the thumb is at 5.
        rsbFrames.setRangeValues(1, list.length);
        rsbFrames.setSelectedMaxValue(pos + 1);
        rsbFrames.setSelectedMinValue(0);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frames);
        final FFmpeg ffmpeg = FFmpeg.getInstance(this);
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // ImageLoader must be initialised before the first displayImage call, whether that call
        // comes from loadFrames or from a listener.
        ImageLoaderConfiguration configSmall = new ImageLoaderConfiguration.Builder(this).build();
        ImageLoader.getInstance().init(configSmall);
        this.prefs = getSharedPreferences("flapixPrefs", 0);
        // One editor is shared by the seek bar and thumbnail listeners, and apply writes each
        // change in the background.
        final SharedPreferences.Editor editor = this.prefs.edit();
        this.layoutTitleBar = (RelativeLayout) findViewById(R.id.layoutTitleBar);
        this.btnGoBack = (ImageButton) findViewById(R.id.btnGoBack);
        this.btnDone = (ImageButton) findViewById(R.id.btnDone);
        this.photoView = (ImageView) findViewById(R.id.photoView);
        this.mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        this.rsbFrames = (RangeSeekBar) findViewById(R.id.rsbFrames);
        this.rsbFrames.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                // Seek bar values are 1-based, frame positions are 0-based
                int newValue = (Integer) maxValue - 1;
                // A thumb at 5 selects frame index 4: the strip scrolls to it and the preview
                // loads that file.
                FramesActivity.this.mRecyclerView.getLayoutManager().scrollToPosition(newValue);
                ImageLoader.getInstance().displayImage(Uri.parse("file://" + FramesActivity.this.list[newValue].toString()).toString(), FramesActivity.this.photoView);
                // The old and new items are both redrawn so the highlight moves off the previous
                // frame.
                int previous_position = FramesActivity.this.adapter.selected_position;
                FramesActivity.this.adapter.selected_position = newValue;
                FramesActivity.this.adapter.notifyItemChanged(previous_position);
                FramesActivity.this.adapter.notifyItemChanged(newValue);
                FramesActivity.this.selectedFramePosition = newValue;
                // Saved so that loadFrames can restore this frame when the screen opens again.
                editor.putInt("selectedFrame", FramesActivity.this.selectedFramePosition);
                editor.apply();
            }
        });
        // Not cancellable, so the user cannot dismiss it while frames are being extracted.
        final MaterialDialog pd = new MaterialDialog.Builder(this).title(R.string.progress_processing_dialog_title).content(R.string.please_wait).progress(false, 100, true).cancelable(false).build();
        this.list = Utils.getTempFramesDirectory().listFiles();
        this.adapter = new FramesRecyclerAdapter(this, this.list);
        // Frames left in the temp directory by an earlier extraction are reused; only an empty
        // directory starts a new extraction.
        if (this.list.length > 0) {
            loadFrames(this.list);
        } else {
            pd.setContent(getString(R.string.please_wait) + " (1/2)");
            // The dialog is passed to the extraction task. The strip and preview stay empty until
            // frames exist and loadFrames runs.
            FfmpegVideoTasks.extractVideoFrames(this, ffmpeg, new File(Utils.getTempDirectory(), "vidsource.mp4"), false, false, pd, null);
        }
        this.btnGoBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FramesActivity.this.onBackPressed();
            }
        });
        this.btnDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The selected frame is copied to a fixed name, and the editor opens only when
                    // the copy succeeds; on IOException the user stays here and is told.
                    Utils.copyFileUsingFileChannels(FramesActivity.this.list[FramesActivity.this.selectedFramePosition], new File(Utils.getTempDirectory(), "frame.jpg"));
                    Utils.openEdtorActivity(FramesActivity.this);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(FramesActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                }
            }
        });
        this.photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the photo toggles all chrome at once; INVISIBLE keeps its space in the
                // layout.
                if (FramesActivity.this.layoutTitleBar.getVisibility() == View.VISIBLE) {
                    FramesActivity.this.layoutTitleBar.setVisibility(View.INVISIBLE);
                    FramesActivity.this.mRecyclerView.setVisibility(View.INVISIBLE);
                    FramesActivity.this.rsbFrames.setVisibility(View.INVISIBLE);
                    return;
                }
                FramesActivity.this.layoutTitleBar.setVisibility(View.VISIBLE);
                FramesActivity.this.mRecyclerView.setVisibility(View.VISIBLE);
                FramesActivity.this.rsbFrames.setVisibility(View.VISIBLE);
            }
        });
        // Also stored in the field, so later calls to loadFrames can pass it to the adapters they
        // build.
        this.adapter.setOnItemClickListener(this.itemClickListener = new FramesRecyclerAdapter.ItemClickListener() {
            public void onItemClick(int position, View v) {
                int previous_position = FramesActivity.this.adapter.selected_position;
                FramesActivity.this.adapter.selected_position = position;
                ImageLoader.getInstance().displayImage(Uri.parse("file://" + FramesActivity.this.list[position].toString()).toString(), FramesActivity.this.photoView);
                FramesActivity.this.adapter.notifyItemChanged(previous_position);
                FramesActivity.this.adapter.notifyItemChanged(position);
                FramesActivity.this.selectedFramePosition = position;
                // Moves the seek bar thumb to the tapped frame; the value is one higher because
                // the bar starts at 1.
                FramesActivity.this.rsbFrames.setSelectedMaxValue(FramesActivity.this.selectedFramePosition + 1);
                editor.putInt("selectedFrame", FramesActivity.this.selectedFramePosition);
                editor.apply();
            }

            public boolean onItemLongClick(int position, View v) {
                return false;
            }
        });
        // Logged on every creation of this screen, including re-creation.
        Utils.addFirebaseEvent(this.mFirebaseAnalytics, "open", "Frames Activity opened", "Created", "app_open");
    }
}
