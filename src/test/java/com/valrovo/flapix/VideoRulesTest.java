/*
 * Checks the rules of Utils and FfmpegVideoTasks one at a time. These cover the order of clips in
 * a loop, the file each numbered video key names, file-name parsing, bitmap resizing and how often
 * the cache is cleared. They also cover frame size from the quality settings, encode progress and
 * failure, trimming under a half-hour time zone, and folders that cannot be created. Tests that
 * run ffmpeg start it through FFmpeg.getInstance on a started MainActivity and wait for it before
 * asserting. Preferences are written with commit, so the code under test reads them at once.
 */
package com.valrovo.flapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.valrovo.flapix.Utils.FfmpegVideoTasks;
import com.valrovo.flapix.Utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class VideoRulesTest extends FlapixTestBase {

    @Test
    public void loopListFollowsDirectionAndCount() {
        // buildVideoList takes a direction then a count: (1, 2) gives key 1 three times, (2, 0)
        // gives key 2 once, (3, 1) gives two forward-and-back pairs, (4, 0) gives key 2 then key
        // 1, and direction 5 gives an empty list.
        File v1 = Utils.getVideo(1), v2 = Utils.getVideo(2);
        assertEquals(Arrays.asList(v1, v1, v1), FfmpegVideoTasks.buildVideoList(1, 2));
        assertEquals(Arrays.asList(v2), FfmpegVideoTasks.buildVideoList(2, 0));
        assertEquals(Arrays.asList(v1, v2, v1, v2), FfmpegVideoTasks.buildVideoList(3, 1));
        assertEquals(Arrays.asList(v2, v1), FfmpegVideoTasks.buildVideoList(4, 0));
        assertTrue(FfmpegVideoTasks.buildVideoList(5, 3).isEmpty());
    }

    @Test
    public void videoKeysNameTheirFiles() {
        // Keys 3 and 4 share output.mp4 with key 100, keys 101 to 104 have their own temporary
        // names, key 102 sits in the temp directory, and an unknown key such as 5 gives null.
        String[] names = {"original.mp4", "reversed.mp4", "output.mp4", "output.mp4"};
        for (int key = 1; key <= 4; key++) {
            assertEquals(names[key - 1], Utils.getVideo(key).getName());
        }
        assertEquals("output.mp4", Utils.getVideo(100).getName());
        assertEquals("outputemp.mp4", Utils.getVideo(101).getName());
        assertEquals("vidsource.mp4", Utils.getVideo(102).getName());
        assertEquals("sourcetemp.mp4", Utils.getVideo(103).getName());
        assertEquals("sourcetemprev.mp4", Utils.getVideo(104).getName());
        assertEquals(Utils.getTempDirectory(), Utils.getVideo(102).getParentFile());
        assertNull(Utils.getVideo(5));
    }

    @Test
    public void fileNamesAndResizing() {
        // With true, getFileName drops the folders, the extension and the query after the question
        // mark; with false the extension stays; a bare name comes back unchanged.
        assertEquals("clip", Utils.getFileName("/a/b/clip.mp4?x=1", true));
        assertEquals("clip.mp4", Utils.getFileName("/a/b/clip.mp4", false));
        assertEquals("clip", Utils.getFileName("clip", true));

        Bitmap wide = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Bitmap tall = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        Bitmap square = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        // Wide and tall bitmaps scale to fit the 100x100 box and keep their 2:1 shape. The square
        // takes the width bound and ignores the height, so 80x30 gives 80x80. A zero width bound
        // leaves the bitmap at 200x100.
        assertSize(100, 50, Utils.resizeBitmap(wide, 100, 100));
        assertSize(50, 100, Utils.resizeBitmap(tall, 100, 100));
        assertSize(80, 80, Utils.resizeBitmap(square, 80, 30));
        assertSize(200, 100, Utils.resizeBitmap(wide, 0, 100));
    }

    /**
     * Both sizes are compared as one string, so a failure shows width and height together.
     */
    static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void cacheIsClearedOnlyAfterFortyDays() throws Exception {
        File cached = new File(app.getCacheDir(), "thumb.jpg");
        assertTrue(cached.createNewFile());
        // With no stored clear time the file survives, so a first call never empties the cache.
        Utils.clearCache(app);
        assertTrue(cached.exists());
        long day = 24L * 60 * 60 * 1000;
        // 39 days after the last clear is still too soon; 41 days clears the cache and stores a
        // time within the last day.
        prefs().edit().putLong("last_cache_cleared", System.currentTimeMillis() - 39 * day).commit();
        Utils.clearCache(app);
        assertTrue(cached.exists());
        prefs().edit().putLong("last_cache_cleared", System.currentTimeMillis() - 41 * day).commit();
        Utils.clearCache(app);
        assertFalse(cached.exists());
        assertTrue(prefs().getLong("last_cache_cleared", 0) > System.currentTimeMillis() - day);
    }

    @Test
    public void frameSizeFollowsQualityAndMaxResolution() {
        MainActivity activity = start(MainActivity.class, new Intent(app, MainActivity.class));
        File source = tempClip(0.12);
        // Quality alone sets the width of extracted frames: high gives 1920, medium 1280 and low
        // 720. A non-zero maxResolution changes it, with 600 and low giving 480, and 400 and high
        // giving 400.
        assertEquals(1920, extractedWidth(activity, source, "high", 0));
        assertEquals(1280, extractedWidth(activity, source, "medium", 0));
        assertEquals(720, extractedWidth(activity, source, "low", 0));
        assertEquals(480, extractedWidth(activity, source, "low", 600));
        assertEquals(400, extractedWidth(activity, source, "high", 400));
    }

    /**
     * Writes both settings and empties the temp frames folder, so only this run's frames are
     * found. It then extracts from the clip and returns the width of the first frame in sorted
     * order.
     */
    int extractedWidth(MainActivity activity, File source, String quality, int maxResolution) {
        prefs().edit().putString("videoQuality", quality).putInt("maxResolution", maxResolution).commit();
        for (File frame : Utils.getTempFramesDirectory().listFiles()) {
            frame.delete();
        }
        FfmpegVideoTasks.extractVideoFrames(activity, FFmpeg.getInstance(activity), source, false, false, progressDialog(activity), null);
        waitForFfmpeg();
        List<File> frames = sorted(Utils.getTempFramesDirectory().listFiles());
        return BitmapFactory.decodeFile(frames.get(0).getPath()).getWidth();
    }

    /**
     * A determinate dialog with a maximum of 100, so its progress reads as a percentage.
     */
    MaterialDialog progressDialog(MainActivity activity) {
        return new MaterialDialog.Builder(activity).title(R.string.settings)
                .content(R.string.please_wait).progress(false, 100, true).build();
    }

    @Test
    public void encodeProgressIsTheShareOfTheInputDuration() {
        MainActivity activity = start(MainActivity.class, new Intent(app, MainActivity.class));
        // 200 frames read at 2 fps: ffmpeg ends at 00:01:40 of a 00:03:20 input, half of it.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=red:s=32x32:r=1", "-t", "200", "-c:v", "mpeg4",
                Utils.getVideo(103).getPath());
        MaterialDialog dialog = progressDialog(activity);
        // The 200-second clip written to key 103 is the input here; when ffmpeg ends, the bar must
        // sit at 50 of 100 within one.
        FfmpegVideoTasks.encodeVideoSequence(activity, FFmpeg.getInstance(activity), Utils.getVideo(1), false, dialog, null, 1, 2, 0, 0, 0);
        waitForFfmpeg();
        assertEquals(50, dialog.getCurrentProgress(), 1);
    }

    @Test
    public void failedEncodeEndsTheChain() {
        MainActivity activity = start(MainActivity.class, new Intent(app, MainActivity.class));
        // A leg of an earlier loop, and no frames to encode: no loop is built from the old leg.
        clip(Utils.getVideo(1), 0.2);
        MaterialDialog dialog = progressDialog(activity);
        FfmpegVideoTasks.encodeVideoSequence(activity, FFmpeg.getInstance(activity), Utils.getVideo(1), false, dialog, null, 1, 25, 0, 1, 1);
        waitForFfmpeg();
        // The failure shows the error toast and stops the chain: key 100 is never built and the
        // dialog is dismissed.
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.getVideo(100).exists());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void trimCutsTheSpanInAHalfHourTimeZone() {
        // The default zone is saved here and restored in finally, so later tests keep their zone.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            MainActivity activity = start(MainActivity.class, new Intent(app, MainActivity.class));
            File trimmed = new File(Utils.getTempDirectory(), "trimmed.mp4");
            // Asia/Kolkata is 5:30 from UTC; cutting 2000 to 5000 ms must still give 3 s, so the
            // span is not shifted by the half-hour offset.
            FfmpegVideoTasks.trimVideo(activity, FFmpeg.getInstance(activity), tempClip(6), trimmed, 2000, 5000, progressDialog(activity), null);
            waitForFfmpeg();
            assertEquals(3.0, seconds(trimmed), 0.1);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void foldersThatCannotBeMadeCrashNothing() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File flapix = new File(pictures, "Flapix");
        pictures.mkdirs();
        // A plain file named Flapix blocks the folder, yet getNewOutputMediaFile must still return
        // a Flapix_ name instead of throwing.
        assertTrue(flapix.createNewFile());
        assertTrue(Utils.getNewOutputMediaFile().getName().startsWith("Flapix_"));

        // Flapix is now a folder but .temp inside it is a file, so the temp folder cannot be made;
        // the test passes if clearTempDirectory returns without throwing.
        assertTrue(flapix.delete() && flapix.mkdir());
        assertTrue(new File(flapix, ".temp").createNewFile());
        Utils.clearTempDirectory();
    }
}
