/*
 * Drives a MaterialDialog during one ffmpeg run and, once the run ends, hands result to
 * FfmpegVideoTasks.trimVideo. onProgress must first fill dur and then totalSecs before it can
 * compute a percentage, so the first output lines are only searched for the duration.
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
 * Handler whose onFinish trims result to the fixed window of 2 to 5 seconds into
 * vidsource2.mp4 in the flapix directory. That trim then continues to frame extraction and the
 * editor.
 */
final class TrimOnFinishHandler extends ExecuteBinaryResponseHandler {

    final MaterialDialog progressDialog;
    final Context context;
    final FFmpeg ffmpeg;

    /**
     * The input of the trim started in onFinish.
     */
    final File result;

    /**
    *       Duration state parsed from the ffmpeg output
     */
    String dur = null;
    /**
     * Cached on first use; a zero duration is parsed again on each line.
     */
    double totalSecs = 0;

    TrimOnFinishHandler(MaterialDialog progressDialog, Context context, FFmpeg ffmpeg, File result) {
        this.progressDialog = progressDialog;
        this.context = context;
        this.ffmpeg = ffmpeg;
        this.result = result;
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
        Log.e("ffmpeg v2f", "failure: " + s);
    }

    @Override
    public void onSuccess(String s) {
        Log.e("ffmpeg v2f","success: " + s);
    }

    /**
     * No failure is tracked, so the trim starts whether or not the run succeeded.
     */
    @Override
    public void onFinish() {
        // 2000L and 5000L are in milliseconds. trimVideo turns them into "-ss 00:00:02.000 -t
        // 00:00:03.000".
        FfmpegVideoTasks.trimVideo(context, ffmpeg, result, new File(Utils.getFlapixDirectory(), "vidsource2.mp4"), 2000L, 5000L, progressDialog, new BetterVideoPlayer(context));
        Log.e("ffmpeg command", "finish");
    }

    @Override
    public void onProgress(String s) {
        if (!progressDialog.isIndeterminateProgress()) {
            Scanner sc = new Scanner(s);
            if (dur != null) {
                if (totalSecs == 0) {
                    String[] durParts = dur.split(":");
                    // A part that is not a number throws out of onProgress, since nothing here
                    // catches it.
                    totalSecs = Integer.parseInt(durParts[0]) * 3600 + Integer.parseInt(durParts[1]) * 60 + Double.parseDouble(durParts[2]);
                }
                String currentTimes = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*"), 0);
                if (currentTimes != null) {
                    String[] timeParts = currentTimes.split(":");
                    double wholeMinuteSecs = Integer.parseInt(timeParts[0]) * 3600 + Integer.parseInt(timeParts[1]) * 60;
                    // For example, Duration 00:00:20.00 with time=00:00:05.00 gives 5 / 20 = 0.25,
                    // which is set as 25.
                    double doneShare = (Double.parseDouble(timeParts[2]) + wholeMinuteSecs) / totalSecs;
                    int progress = (int) (doneShare * 100);

                    progressDialog.setProgress(progress);
                }
            } else {
                // The line holding the duration is not searched for time=. If no Duration line
                // appears, dur stays null and the bar never moves.
                dur = sc.findWithinHorizon(Pattern.compile("(?<=Duration: )[^,]*"), 0);
            }
        }
    }
}
