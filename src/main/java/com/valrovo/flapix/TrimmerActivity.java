/*
 * Takes the clip path from the EXTRA_VIDEO_PATH extra, falling back to "video". If neither is
 * given, it asks the system picker for a video. Either way the clip is copied to the temporary
 * file and loadVideo plays it and sets the seek bar to whole seconds. Done runs FFmpeg
 * asynchronously. On success it clears the frames, the derived videos and the saved frame index,
 * then either returns RESULT_OK to an EditorActivity caller or opens the frames screen.
 */
package com.valrovo.flapix;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.malmstein.fenster.view.FensterVideoView;
import com.valrovo.flapix.Utils.FfmpegVideoTasks;
import com.valrovo.flapix.Utils.Utils;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import java.io.File;
import java.io.IOException;

/**
 * Lets the user pick a span of at most maxDuration seconds from a clip and trims it into
 * vidsource.mp4. The clip is first copied to outputemp.mp4 (getVideo(101)), which is what is
 * played and trimmed, so the source may be vidsource.mp4 itself.
 */
public class TrimmerActivity extends AppCompatActivity {
    FensterVideoView videoView;
    RangeSeekBar<Integer> rsbTrim;
    ImageButton btnGoBack, btnDone;
    /**
     * maxDuration is the longest allowed span in seconds. previousMin is the min thumb as last
     * accepted, and it is used to tell which thumb the user moved.
     */
    int maxDuration, previousMin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trimmer);
        videoView = (FensterVideoView) findViewById(R.id.trimVideoView);
        rsbTrim = (RangeSeekBar<Integer>) findViewById(R.id.rsbTrim);
        btnGoBack = (ImageButton) findViewById(R.id.btnGoBack);
        btnDone = (ImageButton) findViewById(R.id.btnDone);

        // Defaults to 20 seconds when the caller passes no limit.
        maxDuration = getIntent().getIntExtra(Utils.MAX_DURATION, 20);
        String path = getIntent().getStringExtra(Utils.EXTRA_VIDEO_PATH);
        if (path == null) {
            path = getIntent().getStringExtra("video");
        }

        rsbTrim.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                int min = minValue;
                int max = maxValue;
                // A span over maxDuration drags along the thumb the user did not move.
                if (max - min > maxDuration) {
                    // If the min changed, the min thumb moved and the max is pulled along. For
                    // example, with a limit of 20 and a max of 30, dragging the min from 10 to 5
                    // sets the max to 25. Otherwise the max moved, so dragging it from 20 to 25
                    // with the min at 0 pushes the min to 5.
                    if (min != previousMin) {
                        rsbTrim.setSelectedMaxValue(min + maxDuration);
                    } else {
                        min = max - maxDuration;
                        rsbTrim.setSelectedMinValue(min);
                    }
                }
                // Stores the value after any correction, so the next event is compared against
                // what the bar now shows.
                previousMin = min;
            }
        });

        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trimVideo();
            }
        });

        // An empty or missing path opens the system chooser, and onActivityResult takes over from
        // there.
        if (path == null || path.equals("")) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), Utils.FILE_CHOOSER_REQUEST_CODE);
        } else {
            try {
                // If the copy fails, the screen closes rather than staying open with no clip.
                Utils.copyFileUsingFileChannels(new File(path), Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_FINAL_KEY));
                loadVideo();
            } catch (IOException e) {
                e.printStackTrace();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, a missing URI or any copy error falls through to finish. The early return is
        // the only way the screen stays open.
        if (requestCode == Utils.FILE_CHOOSER_REQUEST_CODE) {
            try {
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    Utils.copyInputStreamToFile(getContentResolver().openInputStream(data.getData()), Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_FINAL_KEY));
                    loadVideo();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }
    }

    private void loadVideo() {
        // Always plays the temporary copy, whichever way it arrived.
        String path = Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_FINAL_KEY).getPath();
        videoView.setVideo(path);
        videoView.start();

        // Whole seconds, at least 1; maxDuration when the length is unknown.
        int seconds = maxDuration;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                // Milliseconds are truncated to whole seconds: "12500" gives 12, and "400" gives
                // 0, which is raised to 1.
                seconds = Math.max(1, (int) (Long.parseLong(duration) / 1000));
            }
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A 45 s clip with a limit of 20 starts selected at 0 to 20. An 8 s clip starts at 0 to 8.
        rsbTrim.setRangeValues(0, seconds);
        rsbTrim.setSelectedMinValue(0);
        rsbTrim.setSelectedMaxValue(Math.min(seconds, maxDuration));
        // Reset with the min thumb so the first drag is classified correctly.
        previousMin = 0;
    }

    private void trimVideo() {
        // Seconds become milliseconds: a selection of 5 to 17 gives begin 5000 and length 12000.
        long begin = rsbTrim.getSelectedMinValue() * 1000L;
        long length = rsbTrim.getSelectedMaxValue() * 1000L - begin;
        // -ss before -i seeks the input, -t caps the output length, and -y overwrites the existing
        // vidsource file. The options are split on single spaces into the argument array.
        String[] cmd = ("-y -ss " + FfmpegVideoTasks.formatTime(begin) + " -i " + Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_FINAL_KEY).toString() + " -t " + FfmpegVideoTasks.formatTime(length) + " -async 1 -strict -2 -c:v mpeg4 -qscale 1 " + Utils.getVideo(Utils.OUTPUT_VIDEO_SOURCE_KEY).toString()).split(" ");
        // Cannot be cancelled, so the user cannot act until onFinish dismisses it.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_processing_dialog_title)
                .content(R.string.please_wait)
                .progress(false, 100, true)
                .cancelable(false)
                .build();

        try {
            FFmpeg.getInstance(this).execute(cmd, new ExecuteBinaryResponseHandler() {
                // onFinish runs after both success and failure, so this flag records which one
                // happened.
                boolean trimmed = false;

                @Override
                public void onStart() {
                    progressDialog.show();
                }

                @Override
                public void onSuccess(String s) {
                    trimmed = true;
                }

                @Override
                public void onFailure(String s) {
                    Toast.makeText(TrimmerActivity.this, R.string.error_msg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();
                    if (!trimmed) {
                        return;
                    }
                    // Frames, legs and the saved frame index all came from the old clip.
                    for (File frame : Utils.getTempFramesDirectory().listFiles()) {
                        frame.delete();
                    }
                    Utils.getVideo(Utils.OUTPUT_VIDEO_ORIGINAL_KEY).delete();
                    Utils.getVideo(Utils.OUTPUT_VIDEO_REVERSED_KEY).delete();
                    Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_SOURCE_KEY).delete();
                    // Resets the frame choice to the first frame of the new clip.
                    getSharedPreferences("flapixPrefs", MODE_PRIVATE).edit().putInt("selectedFrame", 0).apply();

                    // Only a caller extra equal to EditorActivity's class name returns a result.
                    // Any other value, or none, opens the frames screen.
                    if (EditorActivity.class.getName().equals(getIntent().getStringExtra("caller"))) {
                        setResult(RESULT_OK);
                    } else {
                        Utils.openFramesActivity(TrimmerActivity.this);
                    }
                    finish();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // If another command is running, this one is dropped: no dialog is shown and the
            // screen stays as it is.
            e.printStackTrace();
        }
    }
}
