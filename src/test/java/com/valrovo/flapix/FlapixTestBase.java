/*
 * Shared setup for Robolectric tests of the app's activities. Before each test it mounts emulated
 * external storage, grants storage and camera permissions and stores a small maxResolution
 * preference. Helpers make real video clips by running the host's ffmpeg, read frame counts and
 * durations back with ffprobe, start activities, and find views by their text. Work that goes
 * through ffmpeg runs in child processes and reports on the main looper, so a test acts and then
 * calls waitForFfmpeg. That call spins the looper until no child process is alive and the looper
 * has stayed idle for a while.
 */
package com.valrovo.flapix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.valrovo.flapix.Utils.Utils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What every test needs: storage, permissions, clips made with ffmpeg, and waiting on the chain. */
@RunWith(RobolectricTestRunner.class)
public abstract class FlapixTestBase {
    Application app;

    @Before
    public void storageAndPermissions() {
        app = RuntimeEnvironment.getApplication();
        // Without a mounted state, Environment reports external storage as unusable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All three are granted here; MainActivityTest denies them again in one test to reach the
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Small frames keep the ffmpeg chains quick.
        prefs().edit().putInt("maxResolution", 160).commit();
    }

    android.content.SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE. Tests read back values the activities write here, such
        // as selectedFrame and nbflapixes, so the file name must be the one the app uses.
        return app.getSharedPreferences("flapixPrefs", 0);
    }

    /** The state the editor opens on: a clip of that length through the frames screen, frame 0 chosen. */
    void throughFramesScreen(double seconds) {
        // The frames screen takes its source from vidsource.mp4 in the temp directory;
        // FramesActivityTest writes an empty file there to get the error path.
        clip(new File(Utils.getTempDirectory(), "vidsource.mp4"), seconds);
        FramesActivity frames = start(FramesActivity.class, new Intent(app, FramesActivity.class));
        // Extraction must finish before Done is pressed, so that a frame file exists to hand on.
        waitForFfmpeg();
        // Done writes the chosen frame to frame.jpg. Robolectric only records the editor intent,
        // so callers start EditorActivity themselves.
        frames.findViewById(R.id.btnDone).performClick();
    }

    /** The first view under root showing that text: the dialogs built in code have no ids. */
    static View withText(View root, CharSequence text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Matching is a case-insensitive substring test, and the first match in tree order wins.
        // With no match, get(0) throws and the test fails.
        return found.get(0);
    }

    void press(Dialog dialog, int text) {
        // Resolves the string resource to its label, then clicks the first view in the dialog's
        // window that shows it.
        withText(dialog.getWindow().getDecorView(), app.getString(text)).performClick();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup() runs create, start, post-create, resume and makes the window visible. The
        // controller is dropped, so later lifecycle steps are not driven.
        return controller.setup().get();
    }

    static Intent next(Activity activity) {
        // Removes and returns the oldest recorded started intent, or null if there is none; each
        // call consumes one.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A test clip: ffmpeg's test pattern, 160x120 at 25 fps, mpeg4. */
    static File clip(File file, double seconds) {
        // -y overwrites the file, so a path can be reused. At 25 fps, seconds 1 gives about 25
        // frames.
        run("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-t", String.valueOf(seconds),
                "-c:v", "mpeg4", "-qscale", "1", file.getPath());
        return file;
    }

    static File tempClip(double seconds) {
        // The length is part of the name, e.g. 0.5 gives clip0.5.mp4, so clips of different
        // lengths don't overwrite each other.
        return clip(new File(Utils.getFlapixDirectory(), "clip" + seconds + ".mp4"), seconds);
    }

    static int frames(File video) {
        // -count_frames decodes the whole stream to count the frames actually read, and csv=p=0
        // prints only the number. trim drops the newline that run appends.
        return Integer.parseInt(run("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.getPath()).trim());
    }

    static double seconds(File video) {
        return Double.parseDouble(run("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", video.getPath()).trim());
    }

    static String run(String... command) {
        try {
            // stderr is merged into stdout, so ffmpeg's log arrives on one stream. Reading it to
            // the end before waitFor keeps the child from blocking on a full pipe.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            StringBuilder out = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    out.append(line).append('\n');
                }
            }
            // A nonzero exit fails the test, with the command and its output as the message.
            assertTrue(Arrays.toString(command) + "\n" + out, process.waitFor() == 0);
            return out.toString();
        } catch (Exception e) {
            // The AssertionError from assertTrue is an Error, not an Exception, so it passes
            // through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (where ffmpeg reports) until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 120_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs tasks queued on the main looper, such as results posted when an ffmpeg run
            // ends; the sleep gives background work time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Flushes tasks that were posted just as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the ffmpeg chain has ended: no ffmpeg running and nothing left to deliver for a while. */
    static void waitForFfmpeg() {
        // A one-element array, because a lambda can capture only effectively final locals.
        int[] quiet = {0};
        waitUntil(() -> {
            // Any live child process of the test JVM counts as busy, whatever started it.
            boolean busy = ProcessHandle.current().children().anyMatch(ProcessHandle::isAlive)
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            // Any busy check resets the count. More than 25 quiet checks in a row, about 26 × 20
            // ms ≈ 0.5 s, are needed, so a short pause between chained runs does not end the wait.
            quiet[0] = busy ? 0 : quiet[0] + 1;
            return quiet[0] > 25;
        });
    }

    static List<File> sorted(File[] files) {
        List<File> list = new ArrayList<>(Arrays.asList(files));
        // Passing null sorts by File's natural order, which compares path names. A null array from
        // listFiles on a missing directory throws earlier, in Arrays.asList.
        list.sort(null);
        return list;
    }
}
