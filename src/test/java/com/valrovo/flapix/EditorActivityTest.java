/*
 * Robolectric tests that open EditorActivity after the frames screen with one frame chosen. They
 * check that brush strokes erase the still in over.png, and cover undo and redo, strokes under
 * zoom, the brush size dialog, the three loop modes and the first-open tutorial. Erasure is read
 * as zero alpha in the saved over.png. Loop modes are checked by comparing frame counts and the
 * md5 of each video's first frame, computed by the ffmpeg command line.
 */
package com.valrovo.flapix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.valrovo.flapix.Utils.Utils;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

// Screen 320x470: the 160x120 still is fitted to 320x240 at DrawView y 54, and over.png is saved at half
// that size, so a touch at (x, y) lands on over.png at (x / 2, (y - 54) / 2).
public class EditorActivityTest extends FlapixTestBase {

    EditorActivity editor() {
        throughFramesScreen(1);
        // Turns the tutorial off so that no dialog covers the editor.
        prefs().edit().putBoolean("showEditorTuto", false).commit();
        return start(EditorActivity.class, new Intent(app, EditorActivity.class));
    }

    /**
     * The draw view is the last child, so it is drawn above the video.
     */
    static View drawView(EditorActivity a) {
        ViewGroup root = a.findViewById(R.id.video_board_root);
        return root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Drags from x 60 to 260 in 10 px steps. At y 174 this lands on over.png row (174 - 54) / 2 =
     * 60, at columns 30 to 130.
     */
    static void stroke(View v, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, y, 0));
        for (int x = 60; x <= 260; x += 10) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 260, y, 0));
    }

    static Bitmap saved(EditorActivity a) {
        a.drawImg.saveImage();
        return BitmapFactory.decodeFile(new File(Utils.getTempDirectory(), "over.png").getPath());
    }

    /**
     * True when the alpha byte of the ARGB pixel is 0.
     */
    static boolean clear(Bitmap b, int x, int y) {
        return b.getPixel(x, y) >>> 24 == 0;
    }

    /**
     * The md5 of the first decoded frame lets two files be compared by their opening image.
     */
    static String firstFrame(File video) {
        return run("ffmpeg", "-v", "error", "-i", video.getPath(), "-frames:v", "1", "-f", "md5", "-");
    }

    @Test
    public void brushErasesStillOverPlayingLoop() {
        EditorActivity a = editor();
        VideoView vid = a.findViewById(R.id.play_video_texture);
        // Video 100 is the loop output that plays under the still.
        assertEquals(Utils.getVideo(100).getPath(), shadowOf(vid).getVideoPath());
        assertTrue(vid.isPlaying());

        a.findViewById(R.id.btnBrush).performClick();
        stroke(drawView(a), 174);
        Bitmap shown = Bitmap.createBitmap(drawView(a).getWidth(), drawView(a).getHeight(), Bitmap.Config.ARGB_8888);
        drawView(a).draw(new Canvas(shown));
        // The first frame drawn after the stroke already shows it, along the middle of the
        // centered 240-high still.
        assertTrue(clear(shown, 160, (shown.getHeight() - 240) / 2 + 120));
        Bitmap over = saved(a);
        assertEquals(160, over.getWidth());
        assertEquals(120, over.getHeight());
        // Columns 32, 80 and 128 lie within the stroke's 30 to 130 on row 60.
        assertTrue(clear(over, 32, 60) && clear(over, 80, 60) && clear(over, 128, 60));
        // Corners and row 40, 20 rows above the stroke, stay opaque.
        assertFalse(clear(over, 0, 0) || clear(over, 80, 40) || clear(over, 159, 119));
    }

    @Test
    public void undoRedoReplayStrokesAndNewStrokeDropsRedo() {
        EditorActivity a = editor();
        a.findViewById(R.id.btnBrush).performClick();
        stroke(drawView(a), 174);
        a.findViewById(R.id.btnUndo).performClick();
        Bitmap over = saved(a);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                // After undo, every one of the 160 × 120 pixels is opaque again.
                assertFalse(clear(over, x, y));
            }
        }
        a.findViewById(R.id.btnRedo).performClick();
        assertTrue(clear(saved(a), 80, 60));

        a.findViewById(R.id.btnUndo).performClick();
        // This stroke lands on row (254 - 54) / 2 = 100. It drops the redo entry, so the redo
        // below changes nothing.
        stroke(drawView(a), 254);
        a.findViewById(R.id.btnRedo).performClick();
        over = saved(a);
        assertFalse(clear(over, 80, 60));
        assertTrue(clear(over, 80, 100));
    }

    /**
     * Puts one finger down at cx - 90, adds a second at cx + 90, then spreads them to ±155 in 5 px
     * steps, about a 1.72× spread.
     */
    static void pinch(View v, float cx, float cy) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - 90, cy, 0));
        for (int d = 90; d <= 155; d += 5) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            at[0].x = cx - d;
            at[1].x = cx + d;
            at[0].y = at[1].y = cy;
            at[0].pressure = at[1].pressure = at[0].size = at[1].size = 1;
            // On the first step, the pointer index bits mark pointer 1 as the finger going down.
            int action = d == 90 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + d, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void zoomedStrokeLandsUnderTheFinger() {
        EditorActivity a = editor();
        com.valrovo.flapix.custom.ZoomView zoom = (com.valrovo.flapix.custom.ZoomView) ((ViewGroup) a.findViewById(R.id.ln1)).getChildAt(0);
        a.findViewById(R.id.btnZoom).performClick();
        pinch(zoom, 160, 100);
        assertTrue(zoom.getZoom() > 1.3f);
        a.findViewById(R.id.btnBrush).performClick();
        long t = SystemClock.uptimeMillis();
        View draw = drawView(a);
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 140, 200, 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 140, 200, 0));
        // The pan is recovered by subtracting the view centre from the zoom focus.
        float panX = zoom.getZoomFocusX() - zoom.getWidth() / 2f, panY = zoom.getZoomFocusY() - zoom.getHeight() / 2f;
        Bitmap over = saved(a);
        // The stroke's midpoint on screen is (120, 200). Undoing the zoom gives content (pan +
        // 120) / zoom and (pan + 200) / zoom, which is then mapped onto over.png as in the class
        // comment.
        assertTrue(clear(over, (int) ((panX + 120) / zoom.getZoom() / 2), (int) (((panY + 200) / zoom.getZoom() - 54) / 2)));
        // Row 73 and column 60 are where the same touch would land without zoom. That spot must
        // stay opaque.
        assertFalse(clear(over, 60, 73));
    }

    @Test
    public void brushDialogAppliesSizeAndCancelRestoresIt() {
        EditorActivity a = editor();
        a.findViewById(R.id.btnAdjust).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        RangeSeekBar<Integer> size = dialog.findViewById(R.id.brushSizeRangeSeekBar);
        size.setSelectedMaxValue(10);
        press(dialog, R.string.apply);
        assertEquals(10, a.drawImg.getBrushSize());
        a.findViewById(R.id.btnBrush).performClick();
        stroke(drawView(a), 174);
        Bitmap over = saved(a);
        assertTrue(clear(over, 80, 60));
        // With size 10, the erased band no longer reaches 5 rows above the stroke.
        assertFalse(clear(over, 80, 55));

        a.findViewById(R.id.btnAdjust).performClick();
        size.setSelectedMaxValue(70);
        // Cancel moves the seek bar back to the applied 10 and leaves the brush unchanged.
        press(dialog, R.string.cancel);
        assertEquals(10, size.getSelectedMaxValue().intValue());
        assertEquals(10, a.drawImg.getBrushSize());
    }

    @Test
    public void loopSettingsReencodeOrConcat() {
        EditorActivity a = editor();
        // Videos 1, 2 and 100 are read here as the original, reversed and output clips.
        File original = Utils.getVideo(1), reversed = Utils.getVideo(2), output = Utils.getVideo(100);
        int clipFrames = frames(new File(Utils.getTempDirectory(), "vidsource.mp4"));
        // The reversed clip only exists once a mode that needs it is chosen.
        assertFalse(reversed.exists());

        a.findViewById(R.id.btnLoop).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rbReverse).performClick();
        press(dialog, R.string.apply);
        waitForFfmpeg();
        assertTrue(reversed.exists());
        // The reversed clip may differ from the source by one frame.
        assertEquals(clipFrames, frames(reversed), 1);
        assertEquals(frames(reversed), frames(output));
        assertEquals(firstFrame(reversed), firstFrame(output));
        assertNotEquals(firstFrame(original), firstFrame(output));

        long reversedTime = reversed.lastModified(), originalTime = original.lastModified();
        int originalFrames = frames(original);
        a.findViewById(R.id.btnLoop).performClick();
        dialog.findViewById(R.id.rbForwardReverse).performClick();
        press(dialog, R.string.apply);
        waitForFfmpeg();
        // Forward-reverse is the original followed by the reversed clip.
        assertEquals(originalFrames + frames(reversed), frames(output));
        assertEquals(firstFrame(original), firstFrame(output));
        // The existing reversed clip is reused, not encoded again.
        assertEquals(reversedTime, reversed.lastModified());

        a.findViewById(R.id.btnLoop).performClick();
        dialog.findViewById(R.id.rbOriginalFps15).performClick();
        press(dialog, R.string.apply);
        waitForFfmpeg();
        assertNotEquals(originalTime, original.lastModified());
        // The original is encoded again with its frame count scaled by 25/15, so 30 frames become
        // 50, within 2.
        assertEquals(clipFrames * 25 / 15.0, frames(original), 2);
        assertEquals(frames(original) + frames(reversed), frames(output));
    }

    @Test
    public void overlayFrameGoesBackToFramesScreen() {
        EditorActivity a = editor();
        a.findViewById(R.id.btnOverlayFrame).performClick();
        assertEquals(FramesActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void tutorialOnFirstOpenOnlyAndBackTwiceExits() {
        throughFramesScreen(1);
        start(EditorActivity.class, new Intent(app, EditorActivity.class));
        assertEquals(app.getString(R.string.tuto_brush_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Nine positive clicks step through the tutorial. The flag stays true until the last step.
        for (int step = 0; step < 9; step++) {
            AlertDialog tutorial = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(tutorial.isShowing());
            assertTrue(prefs().getBoolean("showEditorTuto", true));
            tutorial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(prefs().getBoolean("showEditorTuto", true));

        EditorActivity a = start(EditorActivity.class, new Intent(app, EditorActivity.class));
        // On a second open, no tutorial dialog is showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Drains the intents started so far, so the checks below see only new ones.
        while (next(a) != null) {
        }
        int toasts = ShadowToast.shownToastCount();
        // The first back press only shows a toast and starts nothing.
        a.onBackPressed();
        assertEquals(app.getString(R.string.click_back_again_exit), ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
        // A second press soon after opens MainActivity.
        a.onBackPressed();
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());

        // After 1.6 s, a press counts as a first press again. The two waits give two more toasts,
        // three in all, and no activity start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        a.onBackPressed();
        assertNull(next(a));
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
    }
}
