/*
 * Plays a finished video and offers to share it. onCreate reads the caller name, the video path
 * and the output format from the launch intent's extras, which must be present; it then points the
 * player at the file, and the player starts on its own once prepared. The share buttons hand
 * savedFile and outputFormat to Utils.share with a target name. A counter stored in "flapixPrefs"
 * triggers a full-screen ad on every tenth opening. Back returns to the gallery if the gallery
 * opened this screen, and otherwise to the main screen.
 */
package com.valrovo.flapix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.flurry.android.FlurryAgent;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.halilibo.bettervideoplayer.BetterVideoCallback;
import com.halilibo.bettervideoplayer.BetterVideoPlayer;
import com.valrovo.flapix.Utils.Utils;

import java.io.File;

public class ShareActivity extends AppCompatActivity {
    private BetterVideoPlayer player;
    File video;
    /**
     * Overwritten in onCreate from the "caller" extra and read only by onBackPressed.
     */
    String callerActivity = "";
    /**
     * The player and every share button use this file, which is the same file as video.
     */
    File savedFile;
    private MaterialDialog progressMaterialDialog;
    private Button btnDone,btnShareTop;
    private ImageButton btnInstagram, btnFacebook, btnWhatsapp, btnShare, btnGoBack;
    FFmpeg ffmpeg;
    SharedPreferences prefs;
    String outputFormat;

    /**
     * Permits a single banner reload after a failed load.
     */
    boolean mTryAgain = true;
    AdView adView;
    InterstitialAd interstitial;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Shows the ad only if it has finished loading; otherwise it does nothing.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Builds a fresh ad object on each call, and the listener shows it as soon as it loads,
     * without any user action.
     */
    public void loadInterstitialAd() {
        interstitial = new InterstitialAd(getApplicationContext());
        interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);

        // Show the ad once it has loaded
        interstitial.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                displayInterstitial();
            }
        });
    }
    @Override
    public void onBackPressed()
    {
        // A caller name containing "GalleryActivity" gets the normal back step to the previous
        // screen; any other caller opens the main screen and finishes this one. Because the
        // "caller" extra is read into this field, it must be supplied, or this test has no string
        // to check.
        if(!callerActivity.contains("GalleryActivity")) {
            Utils.openMainActivity(this);
            finish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        ffmpeg = FFmpeg.getInstance(getApplicationContext());
        //Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //flurry
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");

        //sharedpref
        prefs = getSharedPreferences("flapixPrefs", Context.MODE_PRIVATE);

        //ads
        // Load an ad into the AdMob banner view.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new com.google.android.gms.ads.AdListener(){
            @Override
            public void onAdFailedToLoad(int errorCode){
                // Code to execute when an ad request fails.
                super.onAdFailedToLoad(errorCode);
                if(mTryAgain){
                    adView.loadAd(new AdRequest.Builder().build());
                    mTryAgain = false;
                }

            }
        });
        adView.loadAd(adRequest);
        //Progress Dialog Initialization
        progressMaterialDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_processing_dialog_title)
                .content(R.string.please_wait)
                .progress(true, 0)
                .cancelable(false)
                .build();
        //Intent Data Collection
        Intent intent = getIntent();
        // The launch intent must carry extras; all three keys are read from them.
        callerActivity  = intent.getExtras().getString("caller");
        video = new File(intent.getExtras().getString("video"));
        outputFormat = intent.getExtras().getString("outputFormat");
        savedFile = video;
        //Player
        player = (BetterVideoPlayer) findViewById(R.id.player);
        btnInstagram = (ImageButton) findViewById(R.id.btnInstagram);
        btnFacebook = (ImageButton) findViewById(R.id.btnFacebook);
        btnWhatsapp = (ImageButton) findViewById(R.id.btnWhatsapp);
        btnShare = (ImageButton) findViewById(R.id.btnShare);
        btnGoBack = (ImageButton) findViewById(R.id.btnGoBack);
        btnShareTop = (Button) findViewById(R.id.btnShareTop);

        btnInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each platform button passes its own target name along with the same file and
                // format.
                Utils.share(ShareActivity.this, savedFile, outputFormat, "instagram");
            }
        });
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.share(ShareActivity.this, savedFile, outputFormat, "facebook");
            }
        });
        btnWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.share(ShareActivity.this, savedFile, outputFormat, "whatsapp");
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both generic share buttons pass the same empty target, so they behave
                // identically.
                Utils.share(ShareActivity.this, savedFile, outputFormat, "");
            }
        });
        btnShareTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.share(ShareActivity.this, savedFile, outputFormat, "");
            }
        });
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        player.setCallback(new BetterVideoCallback() {
            @Override
            public void onStarted(BetterVideoPlayer player) {

            }

            @Override
            public void onPaused(BetterVideoPlayer player) {

            }

            @Override
            public void onPreparing(BetterVideoPlayer player) {

            }

            @Override
            public void onPrepared(BetterVideoPlayer player) {
                // Playback starts automatically as soon as the source is prepared.
                player.start();
            }

            @Override
            public void onBuffering(int percent) {

            }

            @Override
            public void onError(BetterVideoPlayer player, Exception e) {

            }

            @Override
            public void onCompletion(BetterVideoPlayer player) {

            }

            @Override
            public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {

            }
        });
        try {
            // The temp directory is cleared before the source is set; if clearing throws,
            // setSource is skipped and the player stays empty, because the exception is swallowed.
            Utils.clearTempDirectory();
            player.setSource(Uri.fromFile(savedFile));
        } catch (Exception e) {
        }
        //Admob ad
        int countflpx = prefs.getInt("nbflapixes", 0);
        if(countflpx > 8)
        {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("nbflapixes", 0);
            editor.apply();
            loadInterstitialAd();
        }
        else
        {
            SharedPreferences.Editor editor = prefs.edit();
            countflpx = countflpx + 1;
            editor.putInt("nbflapixes", countflpx);
            editor.apply();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused when the screen leaves the foreground.
        if (player.isPlaying()) {
            player.pause();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes on return, and it also starts on the first resume if the player is not
        // already playing.
        if (!player.isPlaying()) {
            player.start();
        }
    }
}
