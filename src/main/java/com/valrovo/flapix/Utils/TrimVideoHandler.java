/*
 * Shows progress for one ffmpeg trim run and, in onFinish, passes outputVideo to
 * FfmpegVideoTasks.extractFirstFrame, whose own handler dismisses the dialog. The duration comes
 * from the first Duration line and is cached in totalSecs; later time= lines give the percentage.
 */
package com.valrovo.flapix.Utils;

import android.content.Context;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;

import java.io.File;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Handler for a trim command. When it finishes, it extracts the first frame of outputVideo into
 * frame.png in the temp directory and opens the editor.
 */
final class TrimVideoHandler extends ExecuteBinaryResponseHandler {

    final MaterialDialog progressDialog;
    final Context context;
    final FFmpeg ffmpeg;

    /**
     * The file that frame extraction reads in onFinish.
     */
    final File outputVideo;

    /**
    *       Duration state parsed from the ffmpeg output
     */
    String dur = null;
    double totalSecs = 0;

    TrimVideoHandler(MaterialDialog progressDialog, Context context, FFmpeg ffmpeg, File outputVideo) {
        this.progressDialog = progressDialog;
        this.context = context;
        this.ffmpeg = ffmpeg;
        this.outputVideo = outputVideo;
    }

    @Override
    public void onStart() {
        // The dialog is shown only if hidden, so one dialog carries on through the trim and the
        // extraction after it.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onFailure(String s) {
        // Only logs, so onFinish goes on to extraction after a failure too.
        Log.e("ffmpeg v2f", "failure: " + s);
    }

    @Override
    public void onSuccess(String s) {
        Log.e("ffmpeg v2f","success: " + s);
    }

    @Override
    public void onFinish() {
        // The frame is written to frame.png in the temp directory, whatever the outcome of the
        // trim.
        FfmpegVideoTasks.extractFirstFrame(context, ffmpeg, outputVideo, new File(Utils.getTempDirectory(), "frame.png"), progressDialog, new BetterVideoPlayer(context));
        Log.e("ffmpeg command", "finish");
    }

    @Override
    public void onProgress(String s) {
        if (!progressDialog.isIndeterminateProgress()) {
            Scanner sc = new Scanner(s);
            if (dur != null) {
                if (totalSecs == 0) {
                    String[] durParts = dur.split(":");
                    // For example, "00:02:00.00" gives 120 seconds; while the result is 0 the
                    // duration is parsed again.
                    totalSecs = Integer.parseInt(durParts[0]) * 3600 + Integer.parseInt(durParts[1]) * 60 + Double.parseDouble(durParts[2]);
                }
                String currentTimes = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*"), 0);
                if (currentTimes != null) {
                    String[] timeParts = currentTimes.split(":");
                    double wholeMinuteSecs = Integer.parseInt(timeParts[0]) * 3600 + Integer.parseInt(timeParts[1]) * 60;
                    // With 120 seconds, time=00:01:30.00 gives 90 / 120 = 0.75, which is shown as
                    // 75.
                    double doneShare = (Double.parseDouble(timeParts[2]) + wholeMinuteSecs) / totalSecs;
                    int progress = (int) (doneShare * 100);

                    progressDialog.setProgress(progress);
                }
            } else {
                // The line holding the duration is not searched for time=, so the bar starts
                // moving with the next line.
                dur = sc.findWithinHorizon(Pattern.compile("(?<=Duration: )[^,]*"), 0);
            }
        }
    }
}
