/*
 * Covers the frames screen with a real clip at the temp source path. It extracts one image per
 * frame and builds a looped video, and tapping a strip item selects a frame. Tapping the photo
 * toggles the title bar and the strip, and Done hands the chosen frame to the editor. An empty
 * source gives an error toast and no loop, and the screen stays open.
 */
package com.valrovo.flapix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.valrovo.flapix.Utils.Utils;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class FramesActivityTest extends FlapixTestBase {

    /**
     * Walks the layout: the recycler's first child is a scroll container, and that container's
     * first child holds one view per frame, so a change in nesting breaks this lookup.
     */
    static View stripItem(FramesActivity activity, int position) {
        ViewGroup scroller = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.my_recycler_view)).getChildAt(0);
        return ((ViewGroup) scroller.getChildAt(0)).getChildAt(position);
    }

    @Test
    public void extractsFramesBuildsLoopAndHandsChosenFrameToEditor() throws Exception {
        File source = clip(new File(Utils.getTempDirectory(), "vidsource.mp4"), 1);
        int sourceFrames = frames(source);
        // A frame chosen in a longer clip before: this clip opens on its first frame.
        prefs().edit().putInt("selectedFrame", 50).commit();
        FramesActivity activity = start(FramesActivity.class, new Intent(app, FramesActivity.class));
        waitForFfmpeg();
        assertEquals(0, activity.adapter.selected_position);

        List<File> extracted = sorted(Utils.getTempFramesDirectory().listFiles());
        assertEquals(sourceFrames, extracted.size());
        // The loop at index 100 holds five times the frames of the video at index 1.
        assertEquals(5 * frames(Utils.getVideo(1)), frames(Utils.getVideo(100)));

        stripItem(activity, 3).performClick();
        assertEquals(3, prefs().getInt("selectedFrame", -1));
        // The range bar's upper value is the chosen index plus one: frame 3 gives 4.
        assertEquals(4, ((RangeSeekBar) activity.findViewById(R.id.rsbFrames)).getSelectedMaxValue().intValue());
        assertEquals(3, activity.adapter.selected_position);

        // The first tap hides the title bar, and a second tap shows the strip again.
        activity.findViewById(R.id.photoView).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layoutTitleBar).getVisibility());
        activity.findViewById(R.id.photoView).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_recycler_view).getVisibility());

        activity.findViewById(R.id.btnDone).performClick();
        // frame.jpg is byte for byte the fourth extracted file in name order.
        assertArrayEquals(Files.readAllBytes(extracted.get(3).toPath()),
                Files.readAllBytes(new File(Utils.getTempDirectory(), "frame.jpg").toPath()));
        assertEquals(EditorActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void clipThatGivesNoFramesIsToldAndNotLooped() throws Exception {
        // A zero-byte source leaves ffmpeg with no frames to extract.
        Files.write(new File(Utils.getTempDirectory(), "vidsource.mp4").toPath(), new byte[0]);
        FramesActivity activity = start(FramesActivity.class, new Intent(app, FramesActivity.class));
        waitForFfmpeg();
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.getVideo(100).exists());
        assertFalse(activity.isFinishing());
    }
}
