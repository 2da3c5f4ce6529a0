/*
 * Covers saving and sharing. Applying in the editor writes an overlay image at once, then an
 * ffmpeg chain saves a Flapix_ video about three loops long and opens the share screen on it. Each
 * opening of the share screen raises a stored counter, which goes back to 0 after 9. The screen
 * plays the file, shares it as a readable content Uri, and sends it to a named app only if that
 * package is installed. With a caller other than the gallery, back opens the main screen.
 */
package com.valrovo.flapix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.VideoView;

import com.valrovo.flapix.Utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ShareActivityTest extends FlapixTestBase {
    /**
     * Set by open, and each call rewrites the same file.
     */
    File video;

    ShareActivity open() throws Exception {
        video = new File(Utils.getFlapixDirectory(), "Flapix_a.mp4");
        // Three known bytes, read back later through the shared content Uri.
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // A caller other than the gallery makes back open the main screen.
        return start(ShareActivity.class, new Intent(app, ShareActivity.class)
                .putExtra("video", video.getPath()).putExtra("caller", "x"));
    }

    @Test
    public void savingOverlaysStillOnLoopCopiesAndOpensShareScreen() {
        prefs().edit().putBoolean("showEditorTuto", false).commit();
        throughFramesScreen(1);
        // Done in the frames screen only recorded the editor intent, so the editor is started
        // here.
        EditorActivity editor = start(EditorActivity.class, new Intent(app, EditorActivity.class));
        int loop = frames(Utils.getVideo(100));
        editor.findViewById(R.id.btnDone).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        // over.png is written as soon as Apply is pressed, before the ffmpeg chain runs.
        press(confirm, R.string.apply);
        assertTrue(new File(Utils.getTempDirectory(), "over.png").exists());
        waitForFfmpeg();

        File[] saved = Utils.getFlapixDirectory().listFiles((dir, name) -> name.matches("Flapix_.*\\.mp4"));
        assertEquals(1, saved.length);
        // Three loops, give or take 2 frames: a 25-frame loop allows 73 to 77.
        assertEquals(3 * loop, frames(saved[0]), 2);
        Intent share = next(editor);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(saved[0].getPath(), share.getStringExtra("video"));
    }

    @Test
    public void shareScreenPlaysSharesCountsOpeningsAndGoesBack() throws Exception {
        prefs().edit().putInt("nbflapixes", 8).commit();
        open();
        // Opening from 8 raises the counter to 9.
        assertEquals(9, prefs().getInt("nbflapixes", -1));
        ShareActivity share = open();
        // The next opening, from 9, sets it back to 0.
        assertEquals(0, prefs().getInt("nbflapixes", -1));
        assertEquals(Uri.fromFile(video).toString(),
                shadowOf((VideoView) share.findViewById(R.id.player)).getVideoURIString());

        share.findViewById(R.id.btnShare).performClick();
        Intent chooser = next(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app gets a content Uri that it can read the video through.
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // The content Uri must give back the same three bytes.
        assertArrayEquals(new byte[]{1, 2, 3}, app.getContentResolver().openInputStream(stream).readAllBytes());

        share.findViewById(R.id.btnGoBack).performClick();
        assertEquals(MainActivity.class.getName(), next(share).getComponent().getClassName());
        assertTrue(share.isFinishing());
    }

    @Test
    public void namedAppsGetTheVideoOnlyWhenInstalled() throws Exception {
        ShareActivity share = open();
        share.findViewById(R.id.btnInstagram).performClick();
        assertEquals("instagram is not installed", ShadowToast.getTextOfLatestToast());
        // When the package is missing, a toast is shown and no intent is started.
        assertNull(next(share));

        String[] packages = {"com.instagram.android", "com.facebook.katana", "com.whatsapp"};
        int[] buttons = {R.id.btnInstagram, R.id.btnFacebook, R.id.btnWhatsapp};
        for (int i = 0; i < 3; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = packages[i];
            // Registers the package with the shadow package manager, so the app's installed check
            // finds it.
            shadowOf(app.getPackageManager()).installPackage(info);
            share.findViewById(buttons[i]).performClick();
            Intent sent = next(share);
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("video/mp4", sent.getType());
            // The send intent is aimed at that one package.
            assertEquals(packages[i], sent.getPackage());
        }
    }
}
