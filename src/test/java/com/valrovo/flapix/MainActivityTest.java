/*
 * Covers the start screen. On launch it shows the stored quality, hides the side menu and creates
 * the app's folders, and without permissions it asks for them and creates no folder. Both camera
 * paths record through a recorder activity for request 247. A copied clip opens the frames screen,
 * while an uncopyable one shows an error toast. The menu links start the expected intents, two
 * back presses close the menu and then the screen, and the quality dialog stores the user's
 * choice.
 */
package com.valrovo.flapix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.csm.androidlibrary.lib.RecordAndSave;
import com.valrovo.flapix.Utils.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class MainActivityTest extends FlapixTestBase {

    /**
     * The launcher's action and category, set the same way the system starts the app.
     */
    MainActivity launch() {
        return start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class));
    }

    static File flapixDir() {
        // The app's folder under the public Pictures directory; startup creates .temp inside it.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Flapix");
    }

    void assertCopiedAndFramesOpened(Activity activity, File clip) throws Exception {
        // The recording must land byte for byte in vidsource.mp4, and the frames screen must be
        // the next activity started.
        assertArrayEquals(Files.readAllBytes(clip.toPath()),
                Files.readAllBytes(new File(Utils.getTempDirectory(), "vidsource.mp4").toPath()));
        assertEquals(FramesActivity.class.getName(), next(activity).getComponent().getClassName());
    }

    @Test
    public void startShowsStoredQualityHiddenMenuAndMakesFolders() {
        // Stored in lowercase and shown with a capital letter.
        prefs().edit().putString("videoQuality", "medium").commit();
        MainActivity activity = launch();
        assertEquals("Medium", ((Button) activity.findViewById(R.id.btnQuality)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menuSlideView).getVisibility());
        assertTrue(new File(flapixDir(), ".temp").isDirectory());
    }

    @Test
    public void startWithoutPermissionsAsksForThemAndMakesNoFolder() {
        // Takes back the permissions granted in the base setup.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity activity = launch();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One request, code 100, asks for all three permissions together.
        assertEquals(100, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        assertFalse(flapixDir().exists());
    }

    @Test
    public void cameraButtonRecordsThroughSystemCaptureIntoVidsource() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnCam).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(247, forResult.requestCode);
        assertEquals(RecordAndSave.class.getName(), forResult.intent.getComponent().getClassName());
        assertEquals(3, forResult.intent.getIntExtra("Type", 0));
        // These extras are passed to the recorder as they stand.
        assertEquals(20, forResult.intent.getIntExtra("duration", 0));

        // The recorder really starts, so its own capture request can be inspected.
        RecordAndSave recorder = start(RecordAndSave.class, forResult.intent);
        Intent capture = shadowOf(recorder).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // Writes a real clip at the path the capture app was told to save to.
        File clip = clip(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0.5);
        shadowOf(recorder).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // Passes the recorder's result code and intent on to the main screen as the answer to
        // request 247.
        shadowOf(activity).receiveResult(forResult.intent, shadowOf(recorder).getResultCode(),
                shadowOf(recorder).getResultIntent());
        assertCopiedAndFramesOpened(activity, clip);
    }

    @Test
    public void cameraActivityStartsRecorderAtOnce() throws Exception {
        MainActivity main = launch();
        Utils.openCameraActivity(main);
        // openCameraActivity starts CameraActivity, and that recorded intent is started for real
        // here.
        CameraActivity camera = start(CameraActivity.class, next(main));
        ShadowActivity.IntentForResult forResult = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(247, forResult.requestCode);
        assertEquals(RecordAndSave.class.getName(), forResult.intent.getComponent().getClassName());
        File clip = tempClip(0.5);
        // The recorder reports the file path under the report extra.
        shadowOf(camera).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().putExtra("report", clip.getPath()));
        assertCopiedAndFramesOpened(camera, clip);
        // Clearing here means the next assertion sees only what the second result starts.
        shadowOf(camera).clearNextStartedActivities();

        // A recording that can't be copied leaves the user here, told, with no frames screen.
        shadowOf(camera).receiveResult(forResult.intent, Activity.RESULT_OK, new Intent().putExtra("report", clip.getPath() + ".gone"));
        // No file exists at the .gone path, so the copy fails.
        assertNull(next(camera));
        assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensLinksAndClosesOnBack() {
        MainActivity activity = launch();
        View panel = activity.findViewById(R.id.menuSlideView);
        activity.findViewById(R.id.ivMenuBtn).performClick();
        // One second of looper time lets the sliding animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuSlideBg).getVisibility());

        activity.findViewById(R.id.btnRateUs).performClick();
        assertEquals("market://details?id=com.valrovo.flapix", next(activity).getDataString());
        activity.findViewById(R.id.btnTellFriend).performClick();
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        activity.findViewById(R.id.btnPrivacy).performClick();
        assertEquals(Intent.ACTION_VIEW, next(activity).getAction());
        activity.findViewById(R.id.ivInsta).performClick();
        assertEquals(Intent.ACTION_VIEW, next(activity).getAction());
        // Found by its label, since the test looks it up without an id.
        withText(panel, "More apps").performClick();
        assertEquals("market://search?q=pub:SamplePublisher", next(activity).getDataString());
        activity.findViewById(R.id.btnContactUs).performClick();
        // Contact Us wraps a mail intent in a chooser.
        Intent mail = next(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // Robolectric starts any intent; with activity checks on, no app takes the mail chooser.
        shadowOf(app).checkActivities(true);
        // With checks on, starting an intent that no activity resolves throws; the screen shows
        // no_mail_client instead.
        activity.findViewById(R.id.btnContactUs).performClick();
        assertEquals(app.getString(R.string.no_mail_client), ShadowToast.getTextOfLatestToast());

        // The first back closes the menu: the background hides at once, and the panel hides once
        // its animation has run.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.menuSlideBg).getVisibility());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // With the menu closed, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qualityDialogStoresChoice() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnQuality).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // With nothing stored, Low is checked.
        assertTrue(((RadioButton) withText(dialog, "Low")).isChecked());
        withText(dialog, "High").performClick();
        withText(dialog, "Apply").performClick();
        // The choice is stored in lowercase and shown capitalised on the button.
        assertEquals("high", prefs().getString("videoQuality", null));
        assertEquals("High", ((Button) activity.findViewById(R.id.btnQuality)).getText().toString());
    }
}
