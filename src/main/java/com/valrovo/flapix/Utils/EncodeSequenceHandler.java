/*
 * Handles the callbacks of one ffmpeg encode leg and, when it ends, moves the leg's output into
 * the file slots that Utils.getVideo hands out and starts whatever comes next. onStart labels the
 * dialog with progressStep of progressMaxSteps, and onProgress turns ffmpeg's Duration and time=
 * lines into a percentage. onFinish either starts the next leg through
 * FfmpegVideoTasks.encodeVideoSequence with progressStep + 1, or builds the repeat list and
 * concatenates it. onFinish reads the failed flag that onFailure sets, so a failed leg stops the
 * chain there.
 */
package com.valrovo.flapix.Utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.malmstein.fenster.view.FensterVideoView;
import com.valrovo.flapix.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

final class EncodeSequenceHandler extends ExecuteBinaryResponseHandler {

    /**
     * 		Duration state parsed from the ffmpeg output
     */
    String dur = null;
    /**
     * Cached on first use; while the parsed duration is itself 0 it stays 0 and is parsed again on
     * each line.
     */
    double totalSecs = 0;
    boolean failed = false;


    final int progressStep;
    final int progressMaxSteps;
    final MaterialDialog progressDialog;
    final Context context;
    /**
     * Picks the branch in onFinish: true for a reversed leg, false for a forward one.
     */
    final Boolean reverse;
    final File video;
    final FFmpeg ffmpeg;
    final FensterVideoView player;
    final int videoDirection;
    final int loopTimes;
    /**
     * Passed on unchanged to the next leg; encodeVideoSequence replaces a value of 0 or less with
     * the stored fps.
     */
    final int originalFps;
    final File reversedVideo;

    /**
     * The order of the constructor arguments differs from the order of the fields. The reversed
     * video is the sixth argument, and video the seventh.
     */
    EncodeSequenceHandler(int progressStep, int progressMaxSteps, MaterialDialog progressDialog, Context context, Boolean reverse, File reversedVideo, File video, FFmpeg ffmpeg, FensterVideoView player, int videoDirection, int originalFps, int loopTimes) {
        this.progressStep = progressStep;
        this.progressMaxSteps = progressMaxSteps;
        this.progressDialog = progressDialog;
        this.context = context;
        this.reverse = reverse;
        this.reversedVideo = reversedVideo;
        this.video = video;
        this.ffmpeg = ffmpeg;
        this.player = player;
        this.videoDirection = videoDirection;
        this.originalFps = originalFps;
        this.loopTimes = loopTimes;
    }

    @Override
    public void onFailure(String s) {
        failed = true;
        Log.e("ffmpeg command", "failure: " + s);
        Toast.makeText(context, R.string.error_msg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFinish() {
        // A failed encode, or a failed copy below, ends the chain: nothing broken is copied or
        // concatenated.
        if (failed) {
            progressDialog.dismiss();
            return;
        }
        if(reverse) {


            // reversedVideo and getVideo(2) are seeded from this output only when the reversed
            // file does not exist yet.
            if(!reversedVideo.exists()) {
                try {
                    Utils.copyFileUsingFileChannels(video, reversedVideo);
                    Utils.copyFileUsingFileChannels(video, Utils.getVideo(Utils.OUTPUT_VIDEO_REVERSED_KEY));
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(e.getMessage());
                    progressDialog.dismiss();
                    return;
                }
            }

            // With progressMaxSteps 2 the forward leg starts next, for example step 1 of 2 leads
            // to step 2 of 2. The copy here puts this leg's output into the reversed slot even
            // when reversedVideo already existed and the seeding above was skipped.
            if(progressMaxSteps == 2) {
                try {
                    Utils.copyFileUsingFileChannels(video, Utils.getVideo(Utils.OUTPUT_VIDEO_REVERSED_KEY));
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(e.getMessage());
                    progressDialog.dismiss();
                    return;
                }
                FfmpegVideoTasks.encodeVideoSequence(context, ffmpeg, new File(Utils.getTempDirectory(), "original.mp4"),false, progressDialog, player, videoDirection, originalFps, loopTimes, progressStep + 1, progressMaxSteps);
            } else {
                try {
                    // For any other step count the stored reversedVideo, not this leg's output,
                    // fills the reversed slot, and the loop is built at once.
                    Utils.copyFileUsingFileChannels(reversedVideo, Utils.getVideo(Utils.OUTPUT_VIDEO_REVERSED_KEY));
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(e.getMessage());
                    progressDialog.dismiss();
                    return;
                }

                // The dialog is hidden here and shown again by the onStart of concatVideos.
                progressDialog.dismiss();
                File ffmpegTempVideo = Utils.getVideo(Utils.OUTPUT_VIDEO_FINAL_KEY);

                // Direction 1 is forced here, so only getVideo(1) is repeated, regardless of
                // videoDirection.
                ArrayList<File> videos = FfmpegVideoTasks.buildVideoList(1, loopTimes);

                FfmpegVideoTasks.concatVideos(context, ffmpeg, ffmpegTempVideo, videos, false, progressDialog, player);
            }


        } else {
            File destFile = Utils.getVideo(Utils.OUTPUT_VIDEO_ORIGINAL_KEY);
            File ffmpegTempVideo = Utils.getVideo(Utils.OUTPUT_VIDEO_FINAL_KEY);

            // An existing original slot is kept. Only the first forward output seeds both the
            // original slot and the temporary source that the reversed leg reads.
            if (!destFile.exists()) {
                try {
                    Utils.copyFileUsingFileChannels(video, destFile);
                    Utils.copyFileUsingFileChannels(video, Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_SOURCE_KEY));
                } catch (IOException e) {
                    e.printStackTrace();
                    onFailure(e.getMessage());
                    progressDialog.dismiss();
                    return;
                }
            }

            // For example, step 1 of 2 starts the reversed leg as step 2 with direction 2, while
            // at step 2 of 2 the repeat list is concatenated instead.
            if(progressStep < progressMaxSteps) {
                // Next step: encode the reversed sequence
                FfmpegVideoTasks.encodeVideoSequence(context, ffmpeg, new File(Utils.getTempDirectory(), "original.mp4"),true, progressDialog, player, 2, originalFps, loopTimes, progressStep + 1, progressMaxSteps);
            } else {
                progressDialog.dismiss();

                // Unlike the reverse branch, the caller's videoDirection sets the order of the
                // legs here.
                ArrayList<File> videos = FfmpegVideoTasks.buildVideoList(videoDirection, loopTimes);

                FfmpegVideoTasks.concatVideos(context, ffmpeg, ffmpegTempVideo, videos, false, progressDialog, player);
            }
        }
    }

    @Override
    public void onProgress(String s) {
        // Any parse error is swallowed and only skips the update. A Duration of N/A is kept in dur
        // and then fails on every later line, so the bar never moves.
        try {
            // Nothing is parsed while the dialog shows an indeterminate bar.
            if (!progressDialog.isIndeterminateProgress()) {
                Scanner sc = new Scanner(s);
                if (dur != null) {
                    if (totalSecs == 0) {
                        String[] durParts = dur.split(":");
                        // For example, "00:01:05.50" gives 0 * 3600 + 1 * 60 + 5.5 = 65.5 seconds.
                        totalSecs = Integer.parseInt(durParts[0]) * 3600 + Integer.parseInt(durParts[1]) * 60 + Double.parseDouble(durParts[2]);
                    }
                    String currentTimes = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*"), 0);

                    Log.e("ffmpeg command", "zzprogress: " + s);

                    if (currentTimes != null) {
                        String[] timeParts = currentTimes.split(":");
                        double wholeMinuteSecs = Integer.parseInt(timeParts[0]) * 3600 + Integer.parseInt(timeParts[1]) * 60;
                        // With totalSecs 65.5, time=00:00:32.75 gives 32.75 / 65.5 = 0.5, which is
                        // set as progress 50.
                        double doneShare = (Double.parseDouble(timeParts[2]) + wholeMinuteSecs) / totalSecs;
                        int progress = (int) (doneShare * 100);

                        progressDialog.setProgress(progress);

                        Log.e("ffmpeg command", "progress: " + doneShare * 100.0);

                    }
                } else {
                    // The line that yields the duration is not also searched for time=, so
                    // progress starts with the next line.
                    dur = sc.findWithinHorizon(Pattern.compile("(?<=Duration: )[^,]*"), 0);
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onStart() {
        // The label is set only for a numbered sequence, and the bar goes back to 0 so that each
        // leg counts from the start.
        if(progressStep > 0 && progressMaxSteps > 0) {
            progressDialog.setContent(context.getString(R.string.please_wait) + " (" + progressStep + "/" + progressMaxSteps + ")");
            progressDialog.setProgress(0);
        }
        // The dialog is shown only if hidden, so legs started one after another share one dialog.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onSuccess(String s) {

    }

}
