/*
 * Runs the trim screen under Robolectric from both of its entry points. The first is the main
 * screen's gallery button, which leads through the picker, the trimmer and the frames screen to
 * the editor. The second is the editor's trim button, whose result the editor rebuilds its loop
 * from. Picker results and video durations are fed in through Robolectric shadows, while the trims
 * run ffmpeg and are awaited before any check. Checks cover intents, request codes, which numbered
 * video files exist afterwards and how many frames they hold.
 */
package com.valrovo.flapix;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.valrovo.flapix.Utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.FileInputStream;

public class TrimmerActivityTest extends FlapixTestBase {

    @Test
    public void picksClipKeepsThreeSecondsAndReachesEditorOnTheirLoop() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
        main.findViewById(R.id.btnGallery).performClick();
        Intent open = next(main);
        assertEquals(TrimmerActivity.class.getName(), open.getComponent().getClassName());
        // The main screen opens the trimmer with an empty video extra, and with that extra the
        // trimmer starts a video picker at once, as the next lines check.
        assertEquals("", open.getStringExtra("video"));
        TrimmerActivity trimmer = start(TrimmerActivity.class, open);
        IntentForResult pick = shadowOf(trimmer).getNextStartedActivityForResult();
        assertEquals(Utils.FILE_CHOOSER_REQUEST_CODE, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("video/*", pick.intent.getType());

        Uri uri = Uri.parse("content://media/external/video/media/7");
        // Robolectric's content resolver serves a real 5-second clip for this Uri, so reading the
        // picked item yields actual video data.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(tempClip(5)));
        // Robolectric returns metadata by data-source path, and the trimmer reads the duration
        // from key 101's path, so 5000 ms is registered there; it shows up as a bar maximum of 5
        // seconds.
        ShadowMediaMetadataRetriever.addMetadata(Utils.getVideo(101).getPath(), METADATA_KEY_DURATION, "5000");
        shadowOf(trimmer).receiveResult(pick.intent, RESULT_OK, new Intent().setData(uri));
        assertEquals(5, trimmer.rsbTrim.getAbsoluteMaxValue().intValue());
        // Keeping seconds 1 to 4 of the 5 leaves a 3-second span, checked on key 102 within 0.3 s.
        trimmer.rsbTrim.setSelectedMinValue(1);
        trimmer.rsbTrim.setSelectedMaxValue(4);
        trimmer.findViewById(R.id.btnDone).performClick();
        waitForFfmpeg();
        assertEquals(3, seconds(Utils.getVideo(102)), 0.3);
        // The trimmed clip's frame count is what the loop must hold once the frames screen and
        // editor are reached.
        int kept = frames(Utils.getVideo(102));

        Intent toFrames = next(trimmer);
        assertEquals(FramesActivity.class.getName(), toFrames.getComponent().getClassName());
        FramesActivity frames = start(FramesActivity.class, toFrames);
        waitForFfmpeg();
        frames.findViewById(R.id.btnDone).performClick();
        assertEquals(EditorActivity.class.getName(), next(frames).getComponent().getClassName());
        // Key 1 holds one pass of the trimmed frames and key 100 five passes of them.
        assertEquals(kept, frames(Utils.getVideo(1)));
        assertEquals(5 * kept, frames(Utils.getVideo(100)));
    }

    @Test
    public void cancelledPickerFinishesAndWritesNothing() {
        TrimmerActivity trimmer = start(TrimmerActivity.class,
                new Intent(app, TrimmerActivity.class).putExtra("video", ""));
        // The intent the trimmer started is handed back as the request being answered, cancelled
        // and with no data; the trimmer must finish without writing key 101 or starting another
        // screen.
        shadowOf(trimmer).receiveResult(next(trimmer), RESULT_CANCELED, null);
        assertTrue(trimmer.isFinishing());
        assertFalse(Utils.getVideo(101).exists());
        assertNull(next(trimmer));
    }

    @Test
    public void editorTrimRebuildsLoopFromTrimmedClip() throws Exception {
        // Turns off the editor tutorial before the editor is opened.
        prefs().edit().putBoolean("showEditorTuto", false).commit();
        throughFramesScreen(2);
        EditorActivity editor = start(EditorActivity.class, new Intent(app, EditorActivity.class));
        editor.findViewById(R.id.btnTrim).performClick();
        IntentForResult trim = shadowOf(editor).getNextStartedActivityForResult();
        // The editor asks for the trim under request code 333, passing key 102's path and a
        // duration of 20.
        assertEquals(333, trim.requestCode);
        assertEquals(TrimmerActivity.class.getName(), trim.intent.getComponent().getClassName());
        assertEquals(Utils.getVideo(102).getPath(), trim.intent.getStringExtra(Utils.EXTRA_VIDEO_PATH));
        assertEquals(20, trim.intent.getIntExtra("duration", 0));

        // The trimmer again reads the duration from key 101's path; 2000 ms gives a 2-second bar.
        ShadowMediaMetadataRetriever.addMetadata(Utils.getVideo(101).getPath(), METADATA_KEY_DURATION, "2000");
        TrimmerActivity trimmer = start(TrimmerActivity.class, trim.intent);
        // An existing key 2 file and a selected frame of 3 give the Done path something to reset;
        // both are checked after the trim.
        Utils.getVideo(2).createNewFile();
        prefs().edit().putInt("selectedFrame", 3).commit();
        // Keeping 0 to 1 leaves one second of the clip.
        trimmer.rsbTrim.setSelectedMinValue(0);
        trimmer.rsbTrim.setSelectedMaxValue(1);
        trimmer.findViewById(R.id.btnDone).performClick();
        waitForFfmpeg();
        assertEquals(RESULT_OK, shadowOf(trimmer).getResultCode());
        assertTrue(trimmer.isFinishing());
        // After a trim started from the editor, the temp frames folder is emptied, keys 1, 2 and
        // 103 are deleted and selectedFrame goes back to 0.
        assertEquals(0, Utils.getTempFramesDirectory().listFiles().length);
        assertFalse(Utils.getVideo(1).exists() || Utils.getVideo(2).exists() || Utils.getVideo(103).exists());
        assertEquals(0, prefs().getInt("selectedFrame", -1));

        // Feeding the OK result back to the editor makes it rebuild its loop from the trimmed
        // clip.
        shadowOf(editor).receiveResult(trim.intent, RESULT_OK, null);
        waitForFfmpeg();
        int loop = frames(Utils.getVideo(1));
        // One kept second gives 24 to 26 frames; the message shows the actual count when it falls
        // outside that range.
        assertTrue("" + loop, loop >= 24 && loop <= 26);
        assertEquals(5 * loop, frames(Utils.getVideo(100)));
    }
}
