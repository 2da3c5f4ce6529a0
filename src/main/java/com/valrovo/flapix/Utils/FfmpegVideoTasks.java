/*
 * Builds ffmpeg command lines for the app's video steps and runs each through FFmpeg.execute. An
 * inline handler drives a MaterialDialog and, in onFinish, decides what runs next.
 * extractVideoFrames writes numbered JPEG frames and then calls encodeVideoSequence, which encodes
 * a forward or reversed leg and ends in concatVideos over the list from buildVideoList. trimVideo
 * cuts a clip and hands it to extractFirstFrame, which opens EditorActivity; overlayVideoLoop
 * overlays two clips and concatenates repeats of the result for sharing. Files pass between steps
 * through the fixed slots of Utils.getVideo and the temp directory, and each command is split on
 * single spaces into arguments.
 */
package com.valrovo.flapix.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.malmstein.fenster.view.FensterVideoView;
import com.valrovo.flapix.EditorActivity;
import com.valrovo.flapix.FramesActivity;
import com.valrovo.flapix.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.regex.Pattern;

public class FfmpegVideoTasks {

    /**
     * Encodes one leg and, in onFinish, either starts the forward leg after a reversed one, or
     * copies the forward result and concatenates the repeat list. originalFps is the input frame
     * rate and the stored "videoFps" the output rate. For example, originalFps 10 with fps 30
     * makes the fps filter show each source frame about three times.
     */
    public static void encodeVideoSequence(final Context context, FFmpeg ffmpeg, File video, Boolean reverse, final MaterialDialog progressDialog, final FensterVideoView player, final int videoDirection, int originalFps, final int loopTimes, final int progressStep, final int progressMaxSteps) {

        SharedPreferences sharedpreferences = context.getSharedPreferences("flapixPrefs", Context.MODE_PRIVATE);
        File framesSrc = Utils.getTempFramesDirectory();
        // The output frame rate for every leg; Utils.DEFAULT_FPS when none is stored.
        int fps = sharedpreferences.getInt("videoFps", Utils.DEFAULT_FPS);

        // With no input rate given, input and output share one rate, so frames are neither
        // repeated nor dropped.
        if(originalFps <= 0) {
            originalFps = fps;
        }

        // A reverse call with direction 2, 3 or 4 re-encodes the temporary source backwards into
        // the reversed slot and ignores video. Otherwise, while there is no temporary source yet,
        // the numbered JPEG frames become video; once it exists, it is re-encoded forward into
        // video. A reverse call with direction 1 gets a forward command but still takes the
        // reverse branch in onFinish.
        String[] cmd = reverse && (videoDirection == 2 || videoDirection == 3 || videoDirection == 4) ?
                ("-y -r " + originalFps + " -i " + Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_SOURCE_KEY).toString() + " -vf fps=fps=" + fps + ",reverse -qscale 1 -c:v mpeg4 " +  Utils.getVideo(Utils.OUTPUT_VIDEO_REVERSED_KEY).toString()).split(" ") :
                (!Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_SOURCE_KEY).exists() ?
                        ("-y -r " + originalFps + " -f image2 -i " + framesSrc.toString() + "/%06d.jpg -vf fps=fps=" + fps + " -qscale 1 -c:v mpeg4 " + video.toString()).split(" ") :
                            ("-y -r " + originalFps + " -i " + Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_SOURCE_KEY).toString() + " -vf fps=fps=" + fps + " -qscale 1 -c:v mpeg4 " + video.toString()).split(" "));

        try {
            // originalFps is reassigned above, so it is copied to a final local, because the
            // anonymous handler can only capture effectively final variables.
            final int finalOriginalFps = originalFps;
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                String dur = null;
                double totalSecs = 0;
                boolean failed = false;

                @Override
                public void onStart() {
                    if(progressStep > 0 && progressMaxSteps > 0) {
                        progressDialog.setContent(context.getString(R.string.please_wait) + " (" + progressStep + "/" + progressMaxSteps + ")");
                        progressDialog.setProgress(0);
                    }
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onFailure(String s) {
                    failed = true;
                    Log.e("ffmpeg command", "failure: " + s);
                    Toast.makeText(context, R.string.error_msg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String s) {

                }

                // onFinish runs after both success and failure. A failed encode ends the chain
                // here, so no broken leg is copied or concatenated.
                @Override
                public void onFinish() {
                    if (failed) {
                        progressDialog.dismiss();
                        return;
                    }

                    // After a reversed leg the forward leg is always started next, from the temp
                    // original.mp4, with the step one higher: step 1 of 2 goes on to step 2 of 2.
                    if(reverse) {
                        FfmpegVideoTasks.encodeVideoSequence(context, ffmpeg, new File(Utils.getTempDirectory(), "original.mp4"),false, progressDialog, player, videoDirection, finalOriginalFps, loopTimes, progressStep + 1, progressMaxSteps);
                    } else {
                        File destFile = Utils.getVideo(Utils.OUTPUT_VIDEO_ORIGINAL_KEY);
                        File ffmpegTempVideo = Utils.getVideo(Utils.OUTPUT_VIDEO_FINAL_KEY);

                        // The forward output is copied only while the original slot is empty, so
                        // an existing original and temporary source stay as they are.
                        if (!destFile.exists()) {
                            try {
                                Utils.copyFileUsingFileChannels(video, destFile);
                                Utils.copyFileUsingFileChannels(video, Utils.getVideo(Utils.OUTPUT_TEMPORARY_VIDEO_SOURCE_KEY));
                            } catch (IOException e) {
                                // A failed copy ends the chain too: the concat below would read
                                // missing or stale legs.
                                e.printStackTrace();
                                onFailure(e.getMessage());
                                progressDialog.dismiss();
                                return;
                            }
                        }

                        // The dialog is hidden before the concat; the concat's onStart shows it
                        // again.
                        progressDialog.dismiss();

                        ArrayList<File> videos = buildVideoList(videoDirection, loopTimes);

                        concatVideos(context, ffmpeg, ffmpegTempVideo, videos, false, progressDialog, player);
                    }

                }

                @Override
                public void onProgress(String s) {
                    // A malformed line, or a Duration of N/A that then fails on every later line,
                    // is swallowed and only leaves the bar unchanged.
                    try {
                        if (!progressDialog.isIndeterminateProgress()) {
                            Scanner sc = new Scanner(s);
                            if (dur != null) {
                                // Parsed once, for example "00:00:08.40" gives 8.4 seconds. A zero
                                // duration is parsed again on each line.
                                if (totalSecs == 0) {
                                    String[] durParts = dur.split(":");
                                    totalSecs = Integer.parseInt(durParts[0]) * 3600 + Integer.parseInt(durParts[1]) * 60 + Double.parseDouble(durParts[2]);
                                }
                                String currentTimes = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*"), 0);

                                Log.e("ffmpeg command", "zzprogress: " + s);

                                if (currentTimes != null) {
                                    String[] timeParts = currentTimes.split(":");
                                    // Hours and minutes of the current time are summed into
                                    // seconds, for example "00:02:10.00" gives 120 here. The
                                    // whole elapsed time is then taken as a share of totalSecs.
                                    double wholeMinuteSecs = Integer.parseInt(timeParts[0]) * 3600 + Integer.parseInt(timeParts[1]) * 60;
                                    double doneShare = (Double.parseDouble(timeParts[2]) + wholeMinuteSecs) / totalSecs;
                                    int progress = (int) (doneShare * 100);

                                    progressDialog.setProgress(progress);

                                    Log.e("ffmpeg command", "progress: " + doneShare * 100.0);
                                }
                            } else {
                                // Lines are searched for the duration first, and the line that
                                // holds it is not searched for time=.
                                dur = sc.findWithinHorizon(Pattern.compile("(?<=Duration: )[^,]*"), 0);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // While another ffmpeg command is running, execute throws; only the trace is printed
            // and no later step is started from here.
            e.printStackTrace();
        }
    }

    /**
     * Extracts the frames of video as numbered JPEGs, scaled so that the longer side is the chosen
     * resolution, and then encodes them as one forward leg that is looped.
     */
    public static void extractVideoFrames(final Context context, FFmpeg ffmpeg, File video, Boolean resize, final Boolean frameOnly, final MaterialDialog progressDialog, final FensterVideoView player) {
        final SharedPreferences sharedpreferences = context.getSharedPreferences("flapixPrefs", Context.MODE_PRIVATE);
        final String quality = sharedpreferences.getString("videoQuality", "medium");
        final int maxResolution = sharedpreferences.getInt("maxResolution", 1920);
        int resolution = 1920;

        // Quality "high" gives 1920 and "medium" 1280. Any other value gives 720, or 480 when a
        // positive maxResolution is below 720.
        if (quality.equals("high")) {
            resolution = 1920;
        } else if (quality.equals("medium")) {
            resolution = 1280;
        } else {
            resolution = 720;
            if ((maxResolution > 0) && (resolution > maxResolution)) {
                resolution = 480;
            }
        }

        // A positive maxResolution caps every choice: medium with 1000 gives 1000, and the low
        // path with 400 goes 720, 480, then 400. A value of 0 or less means no cap.
        if ((maxResolution > 0) && (resolution > maxResolution)){
            resolution = maxResolution;
        }

        // The longer side becomes resolution and the other keeps the aspect ratio, rounded down to
        // an even number. For example, 1920x1080 at 1280 gives width 1280 and height
        // trunc(720/2)*2 = 720. A square input takes the second branch, so its height is
        // resolution. The input rate is "videoFps", or 30 when unset.
        String[] cmd = ("-r " + sharedpreferences.getInt("videoFps", 30) + " -y -i " + video.toString() + " -q:v 1 -vf scale='if(gt(iw,ih)," + resolution + ",trunc(oh*a/2)*2)':'if(gt(iw,ih),trunc(ow/a/2)*2," + resolution + ")' -f image2 " + Utils.getTempFramesDirectory().toString() + "/%06d.jpg").split(" ");

        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                String dur = null;
                double totalSecs = 0;
                boolean failed = false;

                @Override
                public void onStart() {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onFailure(String s) {
                    // Only records and reports the failure; onFinish checks the flag and closes
                    // the dialog.
                    failed = true;
                    Toast.makeText(context, R.string.error_msg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onFinish() {
                    // A clip that gives no frames is neither shown nor looped.
                    if (failed) {
                        progressDialog.dismiss();
                        return;
                    }

                    // The frames are handed over only when the context is a FramesActivity,
                    // matched by class name before the cast.
                    if(context.getClass().getName().contains("FramesActivity")) {
                        ((FramesActivity) context).loadFrames(Utils.getTempFramesDirectory().listFiles());
                    }
                    progressDialog.dismiss();
                    // Runs as forward leg 2 of 2 with direction 1 and loopTimes 4. buildVideoList
                    // loops loopTimes + 1 times, so the concat lists the original slot 5 times.
                    encodeVideoSequence(context, ffmpeg, new File(Utils.getTempDirectory(), "vidsource.mp4"), false, progressDialog, player, 1, sharedpreferences.getInt("videoFps", Utils.DEFAULT_FPS), 4, 2, 2);

                }

                @Override
                public void onProgress(String s) {
                    if (!progressDialog.isIndeterminateProgress()) {
                        Scanner sc = new Scanner(s);
                        if (dur != null) {
                            if (totalSecs == 0) {
                                String[] durParts = dur.split(":");
                                totalSecs = Integer.parseInt(durParts[0]) * 3600 + Integer.parseInt(durParts[1]) * 60 + Double.parseDouble(durParts[2]);
                            }
                            String currentTimes = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*"), 0);
                            if (currentTimes != null) {
                                String[] timeParts = currentTimes.split(":");
                                double wholeMinuteSecs = Integer.parseInt(timeParts[0]) * 3600 + Integer.parseInt(timeParts[1]) * 60;
                                double doneShare = (Double.parseDouble(timeParts[2]) + wholeMinuteSecs) / totalSecs;
                                int progress = (int) (doneShare * 100);

                                progressDialog.setProgress(progress);
                            }
                        } else {
                            dur = sc.findWithinHorizon(Pattern.compile("(?<=Duration: )[^,]*"), 0);
                        }
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the frame at one second into destFile and then opens EditorActivity.
     */
    public static void extractFirstFrame(final Context context, FFmpeg ffmpeg, File video, File destFile, final MaterialDialog progressDialog, final BetterVideoPlayer player) {

        // -ss before -i seeks the input, and -vframes 1 stops after one frame.
        String[] cmd = ("-y -ss 00:00:01 -i " + video.toString() + " -vframes 1 " + destFile.toString()).split(" ");

        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                String dur = null;
                double totalSecs = 0;

                @Override
                public void onStart() {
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
                    Log.e("ffmpeg v2f", "success: " + s);
                }

                @Override
                public void onFinish() {
                    // No failure is tracked here, so the editor opens even when the command
                    // failed.
                    progressDialog.dismiss();
                    Intent intent = new Intent(context, EditorActivity.class);
                    context.startActivity(intent);
                    Log.e("ffmpeg command", "finish");
                }

                @Override
                public void onProgress(String s) {
                    // Same parse as in the other handlers, without a catch, so a malformed
                    // duration or time throws out of onProgress.
                    if (!progressDialog.isIndeterminateProgress()) {
                        Scanner sc = new Scanner(s);
                        if (dur != null) {
                            if (totalSecs == 0) {
                                String[] durParts = dur.split(":");
                                totalSecs = Integer.parseInt(durParts[0]) * 3600 + Integer.parseInt(durParts[1]) * 60 + Double.parseDouble(durParts[2]);
                            }
                            String currentTimes = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*"), 0);
                            if (currentTimes != null) {
                                String[] timeParts = currentTimes.split(":");
                                double wholeMinuteSecs = Integer.parseInt(timeParts[0]) * 3600 + Integer.parseInt(timeParts[1]) * 60;
                                double doneShare = (Double.parseDouble(timeParts[2]) + wholeMinuteSecs) / totalSecs;
                                int progress = (int) (doneShare * 100);

                                progressDialog.setProgress(progress);
                            }
                        } else {
                            dur = sc.findWithinHorizon(Pattern.compile("(?<=Duration: )[^,]*"), 0);
                        }
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }

    }

    /**
     * Cuts the span from startTime to endTime, both in milliseconds, then extracts its first
     * frame. For example, 2000 and 5000 become "-ss 00:00:02.000 -t 00:00:03.000".
     */
    public static void trimVideo(final Context context, FFmpeg ffmpeg, File video, File destFile, long startTime, long endTime, final MaterialDialog progressDialog, final BetterVideoPlayer player) {
        // The times are written as "HH:mm:ss.SSS" from the milliseconds themselves, so neither the
        // time zone nor an hour or more shifts them.
        String beginTime = formatTime(startTime);
        // A length rather than an end time, since -t takes the length of the cut.
        String tTime = formatTime(endTime - startTime);

        // With -ss before -i the input is seeked, and -t counts from that point. Re-encoding to
        // mpeg4 keeps the cut from being tied to keyframes.
        String[] cmd = ("-y -ss " + beginTime + " -i " + video.toString() + " -t " + tTime + " -async 1 -strict -2 -c:v mpeg4 -qscale 1 " + destFile.toString()).split(" ");

        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                String dur = null;
                double totalSecs = 0;

                @Override
                public void onStart() {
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
                    Log.e("ffmpeg v2f", "success: " + s);
                }

                @Override
                public void onFinish() {
                    // Runs after a failure as well, since onFailure only logs, so frame extraction
                    // reads whatever destFile holds.
                    extractFirstFrame(context, ffmpeg, destFile, new File(Utils.getTempDirectory(), "frame.png"), progressDialog, new BetterVideoPlayer(context));

                    Log.e("ffmpeg command", "finish");
                }

                @Override
                public void onProgress(String s) {
                    if (!progressDialog.isIndeterminateProgress()) {
                        Scanner sc = new Scanner(s);
                        if (dur != null) {
                            if (totalSecs == 0) {
                                String[] durParts = dur.split(":");
                                totalSecs = Integer.parseInt(durParts[0]) * 3600 + Integer.parseInt(durParts[1]) * 60 + Double.parseDouble(durParts[2]);
                            }
                            String currentTimes = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*"), 0);
                            if (currentTimes != null) {
                                String[] timeParts = currentTimes.split(":");
                                double wholeMinuteSecs = Integer.parseInt(timeParts[0]) * 3600 + Integer.parseInt(timeParts[1]) * 60;
                                double doneShare = (Double.parseDouble(timeParts[2]) + wholeMinuteSecs) / totalSecs;
                                int progress = (int) (doneShare * 100);

                                progressDialog.setProgress(progress);
                            }
                        } else {
                            dur = sc.findWithinHorizon(Pattern.compile("(?<=Duration: )[^,]*"), 0);
                        }
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * "HH:mm:ss.SSS" from milliseconds, the form that ffmpeg's -ss and -t take.
     */
    public static String formatTime(long ms) {
        // Hours are not wrapped: 3723456 ms gives 01:02:03.456, and 100 hours prints as 100.
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }

    /**
     * Overlays video2 on video into output, then concatenates loopTimes + 1 copies of output into
     * a new media file and shares it.
     */
    public static void overlayVideoLoop(final Context context, FFmpeg ffmpeg, File video, File video2, File output, final int loopTimes, final MaterialDialog progressDialog, final FensterVideoView player) {
        // -shortest ends the output with the shorter input, and -an leaves out audio.
        String[] cmd = ("-y -i " + video.toString() + " -i " + video2.toString() + " -qscale 1 -filter_complex " + "overlay -c:v mpeg4 -an -shortest " + output.toString()).split(" ");

        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                String dur = null;
                double totalSecs = 0;
                boolean failed = false;

                @Override
                public void onStart() {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onFailure(String s) {
                    failed = true;
                    Log.e("ffmpeg v2f", "failure: " + s);
                    Toast.makeText(context, R.string.error_msg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String s) {
                    Log.e("ffmpeg v2f", "success: " + s);
                }

                @Override
                public void onFinish() {
                    // A failed overlay is not looped or shared.
                    if (failed) {
                        progressDialog.dismiss();
                        return;
                    }
                    ArrayList<File> videos = new ArrayList<File>();
                    File tempOutput = Utils.getNewOutputMediaFile();

                    // For example, loopTimes 2 lists output three times.
                    for(int i = 0; i <= loopTimes; i++) {
                        videos.add(output);
                    }

                    // share is true, so the result is media-scanned and offered to the share sheet
                    // when the concat succeeds.
                    concatVideos(context, ffmpeg, tempOutput, videos, true, progressDialog, player);
                }

                @Override
                public void onProgress(String s) {
                    // Every progress line is logged, including the ones used for the bar below.
                    Log.e("ffmpeg progress", s);

                    if (!progressDialog.isIndeterminateProgress()) {
                        Scanner sc = new Scanner(s);
                        if (dur != null) {
                            if (totalSecs == 0) {
                                String[] durParts = dur.split(":");
                                // For example, "00:00:12.00" gives 12 seconds; a time of
                                // 00:00:03.00 then shows 25.
                                totalSecs = Integer.parseInt(durParts[0]) * 3600 + Integer.parseInt(durParts[1]) * 60 + Double.parseDouble(durParts[2]);
                            }
                            String currentTimes = sc.findWithinHorizon(Pattern.compile("(?<=time=)[\\d:.]*"), 0);
                            if (currentTimes != null) {
                                String[] timeParts = currentTimes.split(":");
                                double wholeMinuteSecs = Integer.parseInt(timeParts[0]) * 3600 + Integer.parseInt(timeParts[1]) * 60;
                                double doneShare = (Double.parseDouble(timeParts[2]) + wholeMinuteSecs) / totalSecs;
                                int progress = (int) (doneShare * 100);

                                progressDialog.setProgress(progress);
                            }
                        } else {
                            dur = sc.findWithinHorizon(Pattern.compile("(?<=Duration: )[^,]*"), 0);
                        }
                    }
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins the files in list order with ffmpeg's concat demuxer into outputDest without
     * re-encoding, then plays the final slot and, if asked, shares outputDest.
     */
    public static void concatVideos(final Context context, FFmpeg ffmpeg, File outputDest, ArrayList<File> videos, boolean share, final MaterialDialog progressDialog, final FensterVideoView player) {
        Iterator i = videos.iterator();
        String strings = "";

        // Build the list file for the concat demuxer
        while(i.hasNext()){
            // Each path goes in single quotes as "file '<path>'", one per line, in the concat list
            // syntax.
            String currentString = "file '" + i.next().toString() + "'\n";
            strings += currentString;
        }

        // The same videos.txt is rewritten on every call, and the command below names it by the
        // same path.
        File videolist = new File(Utils.getTempDirectory(), "videos.txt");
        Utils.writeInFile(videolist, strings);

        // -safe 0 lets the list hold absolute paths. -c copy copies streams as they are, so the
        // listed files need matching codec settings.
        String[] cmd = ("-y -f concat -safe 0 -i " + Utils.getTempDirectory().toString() + "/videos.txt -c copy " + outputDest.toString()).split(" ");

        try {
            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                boolean failed = false;

                @Override
                public void onStart() {
                    Log.e("ffmpeg command", "start");

                    if(player != null && player.isPlaying()) {
                        player.pause();
                    }

                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }

                @Override
                public void onFailure(String s) {
                    failed = true;
                    Log.e("ffmpeg conct", "failure: " + s);
                    Toast.makeText(context, R.string.error_msg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onSuccess(String s) {

                }

                @Override
                public void onFinish() {
                    progressDialog.dismiss();

                    if(player != null) {
                        // The player loads the final slot, which is outputDest only when the
                        // caller passed that slot.
                        player.setVideo(Utils.getVideo(Utils.OUTPUT_VIDEO_FINAL_KEY).getPath());
                        player.start();
                    }

                    // The media scan makes the shared file visible to other apps before the share
                    // sheet opens. A failed concat is not shared.
                    if(share && !failed) {
                        MediaScannerConnection.scanFile(context, new String[]{outputDest.toString()}, new String[]{"video/mp4"}, null);
                        Utils.openShareActivity(context, outputDest);
                    }
                }

                @Override
                public void onProgress(String s) {
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the original and reversed slots loopTimes + 1 times, in the order videoDirection
     * gives: 1 original, 2 reversed, 3 original then reversed, 4 reversed then original. Any other
     * direction, or loopTimes below 0, gives an empty list.
     */
    public static ArrayList<File> buildVideoList(int videoDirection, int loopTimes) {
        ArrayList<File> videos = new ArrayList<File>();

        File vs1 = Utils.getVideo(Utils.OUTPUT_VIDEO_ORIGINAL_KEY);
        File vs2 = Utils.getVideo(Utils.OUTPUT_VIDEO_REVERSED_KEY);

        // For example, direction 3 with loopTimes 2 gives six entries: original and reversed,
        // three times over.
        for(int i = 0; i <= loopTimes; i++) {
            if (videoDirection == 4) {
                videos.add(vs2);
                videos.add(vs1);
            } else if (videoDirection == 3) {
                videos.add(vs1);
                videos.add(vs2);
            } else if (videoDirection == 1) {
                videos.add(vs1);
            } else if (videoDirection == 2) {
                videos.add(vs2);
            }
        }

        return videos;
    }
}
