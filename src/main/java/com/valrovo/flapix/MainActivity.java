/*
 * Runs the app's start screen. On creation it resets the stored frame choice, reads the saved
 * video quality, loads a native ad and the FFmpeg binary, starts analytics, asks for storage and
 * camera permissions, and wires the buttons. A clip reaches the editor by one of two routes: the
 * gallery button hands off to the trim screen, while the camera button and saveImgBtn start the
 * recorder with request code 247, whose result onActivityResult copies into the temp directory
 * before opening the frames screen. A side menu slides in and out by translation; showMenuSlide
 * and hideMenuSlide keep its visibility in step with the slide, and the back key, the menu button
 * and the dim background read or change that state. The quality choice is kept in the shared
 * "flapixPrefs" file through the prefs and editor fields.
 */
package com.valrovo.flapix;

import android.animation.Animator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.csm.androidlibrary.lib.RecordAndSave;
import com.flurry.android.FlurryAgent;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mukesh.permissions.AppPermissions;
import com.valrovo.flapix.Utils.AppAdvertiser;
import com.valrovo.flapix.Utils.AppRater;
import com.valrovo.flapix.Utils.Utils;

import java.io.File;
import java.io.IOException;

public class MainActivity extends AppCompatActivity {

    ImageButton btnGallery,btnCamera;
    Button btnRateUs, btnTellFriend, btnContact, btnMoreApps, btnPrivacy, btnQuality;
    LinearLayout mainLayout;
    LinearLayout menuSlideBgLayout;
    View menuSlideView;
    /**
     * Obtained in onCreate; in this class it is only used to load the binary, so any later
     * encoding relies on that load having been started here.
     */
    FFmpeg ffmpeg;
    ImageButton btnBliteGallery;
    /**
     * Both prefs and editor point at the same "flapixPrefs" file; editor is created once in
     * onCreate and reused by the quality dialog, so neither may be used before onCreate runs.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * videoQuality holds the stored word ("low", "medium" or "high"), and videoQualityNum holds
     * its index 0, 1 or 2, which preselects the item in the quality dialog.
     */
    String videoQuality;
    int videoQualityNum;
    ImageView ivInsta;
    ImageView ivMenuBtn;

    /**
     * Allows exactly one reload of the native ad after a failed load; the ad listener sets it to
     * false, so a second failure is left alone.
     */
    boolean mTryAgain = true;
    NativeExpressAdView adView;

    private FirebaseAnalytics mFirebaseAnalytics;

    // Load the 'native-lib' library
    static {
        // Runs when the class is initialised, so the library is in place before stringFromJNI can
        // be called; if the library cannot be found, class initialisation fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    //runtime permissions
    AppPermissions runtimePermission;

    /**
     * The three permissions are checked and requested together as one array, so a single missing
     * permission counts as not granted.
     */
    String[] permissions;

    //Clear cache task
    private class ClearCacheTask extends AsyncTask<Void, Void, Boolean> {

        public ClearCacheTask() { }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Both deletions run on a background thread, keeping file work off the UI thread; the
         * result is always true and the pre and post hooks are empty, so completion is never
         * reported back.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Utils.clearCache(MainActivity.this);
            //Delete easy image cache.
            Utils.deleteEasyImageFromCacheDir(MainActivity.this);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

    }
    /**
     * The message/rfc822 type limits the chooser to mail handlers, and the address and subject are
     * pre-filled; a missing mail app shows a toast, while any other exception is swallowed without
     * feedback.
     */
    public void contactUs()
    {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app-contact.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Contact from app");
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."));
            } catch (ActivityNotFoundException ex) {

                Toast.makeText(this, R.string.no_mail_client, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
        }

    }

    /**
     * Its body comes from the native library loaded in the static block above.
     */
    public native String stringFromJNI();

    /**
     * The dim background is hidden at once so it stops catching taps, but the panel only becomes
     * INVISIBLE when the 800-pixel slide to the left ends; during the slide-out it still reads as
     * VISIBLE to onBackPressed and the menu button.
     */
    public void hideMenuSlide()
    {
        menuSlideBgLayout.setVisibility(View.INVISIBLE);
        // The view's animator is shared between calls and setListener replaces its listener, so
        // show and hide each install their own; otherwise this hide listener would make the panel
        // invisible at the end of a later slide-in.
        menuSlideView.animate().translationX(-800).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                menuSlideView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }
    /**
     * The view's tag is taken as a store package id, and an empty tag opens a publisher search
     * instead; a view with no tag makes getTag() return null, and the resulting exception, like a
     * missing store app, is swallowed so nothing opens.
     */
    public void moreAppsLinks(View v)
    {
        try
        {
            String link = v.getTag().toString();
            if (!link.equals("")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + link));
                startActivity(i);
            }
            else {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher"));
                startActivity(i);
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Both recorder launches use request code 247, so they all end here; other request codes
        // and cancelled results are ignored.
        if (requestCode == 247) {
            if (resultCode == Activity.RESULT_OK) {
                // The recorder returns a file path under "report". Uri.parse followed by toString
                // gives back the same string, so the File is built from that raw path.
                Uri returnedUri = Uri.parse(data.getStringExtra("report"));
                File fileSource = new File(returnedUri.toString());
                try {
                    // The frames screen opens only once the clip is copied; a failed copy is told
                    // to the user, who stays here.
                    Utils.copyFileUsingFileChannels(fileSource,new File(Utils.getTempDirectory(), "vidsource.mp4"));
                    Utils.openFramesActivity(this);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    /**
     * When the menu is open, the first back press only closes it, and a second one leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if(menuSlideView.getVisibility() == View.VISIBLE)
        {
            hideMenuSlide();
        }
        else
        {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Passing the application context ties the FFmpeg singleton to the app rather than to this
        // activity.
        ffmpeg = FFmpeg.getInstance(getApplicationContext());

        //Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //reset selected frame
        prefs = getSharedPreferences("flapixPrefs", Context.MODE_PRIVATE);
        // A second lookup of the same preferences file; the editor is kept in a field so the
        // quality dialog can write through it later.
        this.editor = getSharedPreferences("flapixPrefs", Context.MODE_PRIVATE).edit();
        // Runs on every creation of the activity, including after a configuration change, so an
        // earlier frame choice never carries into a new session.
        editor.putInt("selectedFrame", 0);
        editor.apply();

        //Video quality
        videoQuality = prefs.getString("videoQuality","low");


        //ads
        // Load an ad into the AdMob native express view.
        adView = (NativeExpressAdView) findViewById(R.id.adViewMain);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode){
                // Code to execute when an ad request fails.
                super.onAdFailedToLoad(errorCode);
                // After the first failure the ad is requested once more and the flag is cleared;
                // any further failure does nothing.
                if(mTryAgain){
                    adView.loadAd(new AdRequest.Builder().build());
                    mTryAgain = false;
                }

            }
        });
        adView.loadAd(adRequest);

        //load the ffmpeg binary
        try {
            // The empty handler ignores the outcome of the load; only a device that cannot run
            // FFmpeg is reported, by a toast, and start-up carries on.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {});
        }
        catch (FFmpegNotSupportedException e) {
            // FFmpeg is not supported by device
            Toast.makeText(this, R.string.error_msg, Toast.LENGTH_LONG).show();
            }

        //flurry
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        //runtime permissions check
        runtimePermission = new AppPermissions(this);
        permissions = new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA
        };
        if (!runtimePermission.hasPermission(permissions)) {
            // Asks for the missing permissions with request code 100.
            runtimePermission.requestPermission(permissions, 100);
        }

        // This check runs straight after the request, so directory setup and temp cleanup happen
        // only when all three permissions are already held at this moment.
        if(runtimePermission.hasPermission(permissions))
        {
            Utils.getFlapixDirectory();
            // Empties the temp directory that onActivityResult later copies the recorded clip
            // into.
            Utils.clearTempDirectory();
        }

        //Assign variable
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        menuSlideBgLayout = (LinearLayout) findViewById(R.id.menuSlideBg);
        btnCamera = (ImageButton) findViewById(R.id.btnCam);
        btnGallery = (ImageButton) findViewById(R.id.btnGallery);
        btnBliteGallery = (ImageButton) findViewById(R.id.btnBliteGallery);
        btnRateUs = (Button) findViewById(R.id.btnRateUs);
        btnTellFriend = (Button) findViewById(R.id.btnTellFriend);
        btnContact = (Button) findViewById(R.id.btnContactUs);
        btnPrivacy = (Button) findViewById(R.id.btnPrivacy);
        btnQuality = (Button) findViewById(R.id.btnQuality);
        ivInsta = (ImageView) findViewById(R.id.ivInsta);
        ivMenuBtn = (ImageView) findViewById(R.id.ivMenuBtn);
        // Keeps the menu button drawn above the sliding panel, so it stays tappable while the menu
        // is open.
        ivMenuBtn.bringToFront();
        menuSlideView = findViewById(R.id.menuSlideView);
        // Starts the panel 800 pixels off to the left with no listener attached, so its visibility
        // is left as the layout sets it.
        menuSlideView.animate().translationX(-800);    //Hide the menu slide

        //quality
        switch (videoQuality) {
            case "high":
                btnQuality.setText(getString(R.string.high));
                videoQualityNum = 2;
                break;
            case "medium":
                btnQuality.setText(getString(R.string.medium));
                videoQualityNum = 1;
                break;
            default:
                btnQuality.setText(getString(R.string.low));
                videoQualityNum = 0;
        }


        //Button click listeners
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Firebase analytic event
                Utils.addFirebaseEvent(mFirebaseAnalytics,"btnGalleryPick" ,"Select from gallery" ,"Button", FirebaseAnalytics.Event.SELECT_CONTENT);
                //select video from gallery
                Utils.openTrimActivity(MainActivity.this,null);
            }
        });
        btnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Firebase analytic event
                Utils.addFirebaseEvent(mFirebaseAnalytics,"btnCamera" ,"Select from camera" ,"Button", FirebaseAnalytics.Event.SELECT_CONTENT);
                //select video from camera
                Intent i = new Intent(MainActivity.this, RecordAndSave.class);
                // The recorder receives type 3 and a duration of 20; its result returns through
                // request code 247 to onActivityResult.
                i.putExtra("Type", 3);
                i.putExtra("duration", 20);
                startActivityForResult(i, 247);
            }
        });
        btnBliteGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Firebase analytic event
                Utils.addFirebaseEvent(mFirebaseAnalytics,"btnFlapixGallery" ,"View flapix gallery" ,"Button", FirebaseAnalytics.Event.SELECT_CONTENT);
                //open flapix gallery activity
                Utils.openGalleryActivity(MainActivity.this);
            }
        });
        ivMenuBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open or closed is decided only from the panel's visibility flag, which
                // hideMenuSlide clears only at the end of its animation.
                if(menuSlideView.getVisibility() == View.VISIBLE)
                {
                    hideMenuSlide();
                }
                else
                {
                    showMenuSlide();
                }
            }
        });
        btnRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Firebase analytic event
                    Utils.addFirebaseEvent(mFirebaseAnalytics,"btnRate" ,"Rate Flapix" ,"Button", FirebaseAnalytics.Event.SELECT_CONTENT);
                    //rate the app
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valrovo.flapix"));
                    startActivity(i);
                }
                catch (Exception e)
                {

                }
            }
        });
        btnTellFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Firebase analytic event
                Utils.addFirebaseEvent(mFirebaseAnalytics,"btnTellFriend" ,"Share with friend" ,"Button", FirebaseAnalytics.Event.SELECT_CONTENT);
                //share app link with friend
                share();
            }
        });
        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Firebase analytic event
                Utils.addFirebaseEvent(mFirebaseAnalytics,"btnContactUs" ,"Contact us" ,"Button", FirebaseAnalytics.Event.SELECT_CONTENT);
                //open send mail activity
               contactUs();
            }
        });
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Firebase analytic event
                    Utils.addFirebaseEvent(mFirebaseAnalytics,"btnPrivacy" ,"View Privacy" ,"Button", FirebaseAnalytics.Event.SELECT_CONTENT);
                    //open privacy link in browser
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://privacy-site.example/privacy.html")));
                }
                catch (Exception e)
                {

                }
            }
        });
        ivInsta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Firebase analytic event
                    Utils.addFirebaseEvent(mFirebaseAnalytics,"btnInstaFollow" ,"Insta profile" ,"Button", FirebaseAnalytics.Event.SELECT_CONTENT);
                    //open instagram profile
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://www.instagram.com/_u/sample.profile/"));
                    startActivity(likeIng);
                }
                catch (Exception e)
                {

                }
            }
        });
        // Makes the panel clickable, so taps inside it are consumed by it rather than passed to a
        // view beneath.
        menuSlideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        btnQuality.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new MaterialDialog.Builder(MainActivity.this)
                            .title(R.string.video_quality)
                            .items(R.array.video_quality)
                            .itemsCallbackSingleChoice(videoQualityNum, new MaterialDialog.ListCallbackSingleChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                    // Saving the index makes the next opening of the dialog
                                    // preselect it, and the stored word maps back through the
                                    // switch in onCreate; for example, choosing item 1 stores
                                    // "medium", and on the next launch videoQualityNum becomes 1
                                    // again.
                                    videoQualityNum = which;
                                    switch (which)
                                    {
                                        case 2:
                                            btnQuality.setText(getString(R.string.high));
                                            editor.putString("videoQuality","high");
                                            editor.apply();
                                            break;
                                        case 1:
                                            btnQuality.setText(getString(R.string.medium));
                                            editor.putString("videoQuality","medium");
                                            editor.apply();
                                            break;
                                        default:
                                            btnQuality.setText(getString(R.string.low));
                                            editor.putString("videoQuality","low");
                                            editor.apply();
                                            break;
                                    }
                                    // Returning true accepts the selection.
                                    return true;
                                }
                            }).positiveText(R.string.apply).negativeText(R.string.cancel).show();

                }
                catch (Exception e)
                { }
            }
        });
        menuSlideBgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dim area around the panel closes the menu.
                hideMenuSlide();
            }
        });

        //Rate us
        AppRater.app_launched(this);
        //Advertise app
        AppAdvertiser.app_launched(this);

        //firebase analytics
        Utils.addFirebaseEvent(mFirebaseAnalytics,"open" ,"App opened" ,"Start", FirebaseAnalytics.Event.APP_OPEN);


    }
    /**
     * Takes a View so it can serve as a layout click handler; it starts the recorder with type 1
     * instead of 3 but the same request code 247, so its clip goes through the same copy-and-open
     * path.
     */
    public void saveImgBtn(View view)
    {

        Intent i = new Intent(this, RecordAndSave.class);
        i.putExtra("Type", 1);
        i.putExtra("duration", 20);
        startActivityForResult(i, 247);
    }
    /**
     * Shares a text message with the store link appended, with the app name as subject, through a
     * chooser; any failure is swallowed.
     */
    public void share()
    {
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            share.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message) + " \n https://play.google.com/store/apps/details?id=com.valrovo.flapix \n\n");
            startActivity(Intent.createChooser(share, getString(R.string.share_using)));
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Both views are made visible before the slide starts, so the slide-in can be seen and the
     * background catches taps at once; moving to translation 0 brings the panel on screen, and the
     * new listener replaces any hide listener left on the shared animator.
     */
    public void showMenuSlide()
    {
        menuSlideView.setVisibility(View.VISIBLE);
        menuSlideBgLayout.setVisibility(View.VISIBLE);
        menuSlideView.animate().translationX(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                menuSlideView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }
}
