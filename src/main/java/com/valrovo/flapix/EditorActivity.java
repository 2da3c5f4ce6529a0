/*
 * Shows the current looping video with a drawing layer on top inside a zoomable container, and
 * lets the user switch between painting and zooming, change loop direction, fps and loop count,
 * set brush size and hardness, trim the source and save. onCreate builds all of it: it decodes
 * frame.jpg from the temp directory for the DrawView, stacks that view over the FensterVideoView,
 * wraps both in a ZoomView and builds four MaterialDialogs. The dialog callbacks write shared
 * fields such as loopingTimes, selectedVideoDirection, originalVideoFps, brushSize and
 * brushHardness. Those fields then drive the FfmpegVideoTasks calls: the loop dialog re-encodes or
 * re-concatenates the video, and saving overlays the drawing on the final video.
 */
package com.valrovo.flapix;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.malmstein.fenster.view.FensterVideoView;
import com.valrovo.flapix.Utils.FfmpegVideoTasks;
import com.valrovo.flapix.Utils.Utils;
import com.valrovo.flapix.custom.DrawView;
import com.valrovo.flapix.custom.ZoomView;

import java.io.File;
import java.util.ArrayList;

import org.florescu.android.rangeseekbar.RangeSeekBar;

public class EditorActivity extends AppCompatActivity {

    static {
        // Runs once when the class is first initialized, so the native library is loaded before
        // any instance exists; if it cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    /**
     * Set by the first back press and cleared by a Handler 1500 ms later; a second press while it
     * is true leaves the editor.
     */
    boolean doublePressedToExit = false;
    /**
     * Its completion listener restarts it, so the clip plays in a loop until paused.
     */
    FensterVideoView vid;
    /**
     * Final video, resolved once in onCreate; onResume and a canceled trim reload the player from
     * its path.
     */
    File video;
    LinearLayout ln1;
    ImageButton btnGoBack;
    ImageButton btnDone;
    ImageButton btnAdjust;
    DrawView drawImg;
    /**
     * Decoded from frame.jpg in the temp directory and handed to the DrawView; onCreate compares
     * its width and height.
     */
    Bitmap bp;
    Canvas bitmapCanvas;

    /**
     * One FFmpeg instance, passed to every FfmpegVideoTasks call in this activity.
     */
    FFmpeg ffmpeg;

    private ZoomView zoomView;

    /**
     * Progress from 0 to 100 that the user cannot cancel; saveImgBtn shows it, and it is passed to
     * each FFmpeg task.
     */
    MaterialDialog determinateProgressDialog;
    MaterialDialog loopMaterialDialog;
    MaterialDialog saveConfirmDialog;
    MaterialDialog brushMaterialDialog;

    /**
     * Zoom focus recorded on the first press of the brush or zoom button; 0,0 means nothing has
     * been recorded yet, so a real focus of exactly 0,0 would be read again on the next press.
     */
    private float zoomX = 0;
    private float zoomY = 0;
    /**
     * Read from the checked looping button's text in the loop dialog and passed to
     * overlayVideoLoop when saving; re-encoding does not use it.
     */
    private int loopingTimes = 2;
    private int brushSize = 40;
    private int brushHardness = 0;
    /**
     * Direction code from 1 to 4, mapped in loopImgBtn to forward, reverse, forward-reverse and
     * reverse-forward; the dialog reads it from the checked button's tag.
     */
    private int selectedVideoDirection = 1;
    /**
     * Fps currently applied. It is loaded from the "videoFps" preference with DEFAULT_FPS as
     * fallback, and it changes only when the loop dialog re-encodes or a trim succeeds.
     */
    private int originalVideoFps;

    /**
     * Lives in the loop dialog and is kept in step with rgOriginalFps in both directions by the
     * listeners in onCreate.
     */
    private RangeSeekBar fpsOriginalRangeSeekBar;
    private RangeSeekBar brushSizeRangeSeekBar;
    private RangeSeekBar brushHardnessRangeSeekBar;

    RadioGroup rgVideoDirection;
    RadioGroup rgOriginalFps;
    RadioGroup rgLoopingTimes;

    private FirebaseAnalytics mFirebaseAnalytics;

    AdView adView;
    /**
     * Allows exactly one reload of the banner ad after the first load failure.
     */
    boolean mTryAgain = true;

    /**
     * Both this and prefs are assigned in onCreate before startTuto runs, so startTuto must keep
     * its place at the end of onCreate.
     */
    SharedPreferences.Editor editor;
    SharedPreferences prefs;

    /**
     * Runs a nine-step walkthrough over the toolbar buttons only while "showEditorTuto" is true,
     * which is the default. None of the targets can be dismissed by tapping outside. The step and
     * cancel callbacks do nothing, so the flag is cleared only when the whole sequence finishes.
     */
    private void startTuto(){
        try {
            if (prefs.getBoolean("showEditorTuto", true)) {
                new TapTargetSequence(this)
                        .targets(

                                TapTarget.forView(findViewById(R.id.btnBrush), getString(R.string.tuto_brush_title), getString(R.string.tuto_brush_desc))
                                        .cancelable(false)
                                        .outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(R.color.colorWhite)
                                        .tintTarget(false),

                                TapTarget.forView(findViewById(R.id.btnZoom), getString(R.string.tuto_zoom_title), getString(R.string.tuto_zoom_desc))
                                        .cancelable(false)
                                        .outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(R.color.colorWhite)
                                        .tintTarget(false),

                                TapTarget.forView(findViewById(R.id.btnUndo), getString(R.string.tuto_undo_title), getString(R.string.tuto_undo_desc))
                                        .cancelable(false)
                                        .outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(R.color.colorWhite)
                                        .tintTarget(false),

                                TapTarget.forView(findViewById(R.id.btnRedo), getString(R.string.tuto_redo_title), getString(R.string.tuto_redo_desc))
                                        .cancelable(false)
                                        .outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(R.color.colorWhite)
                                        .tintTarget(false),

                                TapTarget.forView(findViewById(R.id.btnLoop), getString(R.string.tuto_loop_title), getString(R.string.tuto_loop_desc))
                                        .cancelable(false)
                                        .outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(R.color.colorWhite),

                                TapTarget.forView(findViewById(R.id.btnTrim), getString(R.string.tuto_trim_title), getString(R.string.tuto_trim_desc))
                                        .cancelable(false)
                                        .outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(R.color.colorWhite),

                                TapTarget.forView(findViewById(R.id.btnOverlayFrame), getString(R.string.tuto_overlay_title), getString(R.string.tuto_overlay_desc))
                                        .cancelable(false)
                                        .outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(R.color.colorWhite),

                                TapTarget.forView(findViewById(R.id.btnAdjust), getString(R.string.tuto_adjust_title), getString(R.string.tuto_adjust_desc))
                                        .cancelable(false)
                                        .outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(R.color.colorWhite),

                                TapTarget.forView(findViewById(R.id.btnDone), getString(R.string.tuto_done_title), getString(R.string.tuto_done_desc))
                                        .cancelable(false)
                                        .outerCircleColor(R.color.colorAccent)
                                        .targetCircleColor(R.color.colorWhite)
                        ).listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        // apply writes in the background; from then on the walkthrough is skipped
                        // on every later visit.
                        editor.putBoolean("showEditorTuto", false);
                        editor.apply();
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget) {
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                }).start();
            }
        }catch(Exception e){
            // If building or starting the sequence throws, the flag is written with commit so the
            // walkthrough is not attempted again.
            editor.putBoolean("showEditorTuto", false);
            editor.commit();
        }
    }

    /**
     * Only shows the dialog; its positive, negative and cancel callbacks apply the new values or
     * roll them back.
     */
    public void adjustBrushImgBtn(){

       brushMaterialDialog.show();

    }

    /**
     * Enters painting mode. The first press records the zoom focus into zoomX and zoomY. Each
     * later press passes those stored values to the DrawView next to the current zoom and focus,
     * so the DrawView receives both the first and the present focus. Zooming is turned off while
     * drawing.
     */
    public void editImgBtn(View view){

        if(zoomX==0 && zoomY==0){
            zoomX = zoomView.getZoomFocusX();
            zoomY = zoomView.getZoomFocusY();
        }

        drawImg.setDrawEnabled(true);
        drawImg.setZoom( zoomView.getZoom(), zoomView.getZoomFocusX(), zoomView.getZoomFocusY(), zoomX, zoomY );
        drawImg.drawBitmapCanvas(true);
        zoomView.setZoomEnabled(false);
    }

    /**
     * Re-syncs the radio groups with the applied fields before showing the dialog, because a
     * cancel only rolls back the seek bar. Example: originalVideoFps of 20 matches none of 15, 30
     * or 45, so all three fps buttons are unchecked and only the seek bar shows 20. A loopingTimes
     * outside 0 to 4 leaves whatever button was checked before.
     */
    public void loopImgBtn(View view){

        // pre-select the video direction in the radiogroup
        if(selectedVideoDirection==1){
            ((RadioButton) rgVideoDirection.findViewById(R.id.rbForward)).setChecked(true);
        }else if(selectedVideoDirection==2){
            ((RadioButton) rgVideoDirection.findViewById(R.id.rbReverse)).setChecked(true);
        }else if(selectedVideoDirection==3){
            ((RadioButton) rgVideoDirection.findViewById(R.id.rbForwardReverse)).setChecked(true);
        }else if(selectedVideoDirection==4){
            ((RadioButton) rgVideoDirection.findViewById(R.id.rbReverseForward)).setChecked(true);

        }

        // pre-select the original fps in the radiogroup
        if(originalVideoFps==15){
            ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps15)).setChecked(true);
        }else if(originalVideoFps==30){
            ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps30)).setChecked(true);
        }else if(originalVideoFps==45){
            ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps45)).setChecked(true);
        }else {
            ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps15)).setChecked(false);
            ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps30)).setChecked(false);
            ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps45)).setChecked(false);
        }

        // pre-select the looping times in the radiogroup
        if(loopingTimes==0){
            ((RadioButton) rgLoopingTimes.findViewById(R.id.rbLoopingNumber0)).setChecked(true);
        }else if(loopingTimes==1){
            ((RadioButton) rgLoopingTimes.findViewById(R.id.rbLoopingNumber1)).setChecked(true);
        }else if(loopingTimes==2){
            ((RadioButton) rgLoopingTimes.findViewById(R.id.rbLoopingNumber2)).setChecked(true);
        }

        // This starts a new if rather than continuing the chain above, but the values are
        // disjoint, so at most one looping button is checked.
        if(loopingTimes==3){
            ((RadioButton) rgLoopingTimes.findViewById(R.id.rbLoopingNumber3)).setChecked(true);
        }else if(loopingTimes==4){
            ((RadioButton) rgLoopingTimes.findViewById(R.id.rbLoopingNumber4)).setChecked(true);
        }

        // and show the dialog
        loopMaterialDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the trim request; other request codes just pass through super.
        super.onActivityResult(requestCode, resultCode, data);

        // This is the request code that trimImgBtn opens the trimmer with.
        if (requestCode==Utils.REQUEST_CODE_PEFORM_VIDEO_TRIM) {

            // On success the loop settings go back to defaults: forward direction, the stored fps
            // rather than the last dialog choice, and loopingTimes of 2.
            if (resultCode == RESULT_OK) {

                // video is trimmed
                selectedVideoDirection = 1;
                // After a trim, the fps falls back to the preference even if the dialog had
                // applied another value.
                originalVideoFps = prefs.getInt("videoFps", Utils.DEFAULT_FPS);
                loopingTimes = 2;

                // pre-select the video direction in the radiogroup
                ((RadioButton) rgVideoDirection.findViewById(R.id.rbForward)).setChecked(true);
                // pre-select the seekbar
                fpsOriginalRangeSeekBar.setSelectedMaxValue(originalVideoFps);
                // pre-select the looping times in the radiogroup
                ((RadioButton) rgLoopingTimes.findViewById(R.id.rbLoopingNumber3)).setChecked(true);

                // The trimmer has written a new vidsource.mp4: frames are extracted from it again,
                // and at the end of the chain concatVideos hands the new loop to vid.
                FfmpegVideoTasks.extractVideoFrames(this, ffmpeg, Utils.getVideo(Utils.OUTPUT_VIDEO_SOURCE_KEY), false, false, determinateProgressDialog, vid);

            } else {

                // back tapped
                vid.setVideo(video.getPath());
                // On cancel the player, which trimImgBtn paused, is reloaded from the unchanged
                // final video and restarted.
                vid.start();

            }
        }
    }

    /**
     * Two-press exit: the first press shows a toast and arms the flag, and a second press within
     * 1500 ms leaves.
     */
    @Override
    public void onBackPressed() {

        if(doublePressedToExit)
        {
            // Leaves through Utils.openMainActivity instead of super.onBackPressed, so the default
            // back behavior never runs here.
            Utils.openMainActivity(this);
        }else{

            doublePressedToExit = true;
            Toast.makeText(this, R.string.click_back_again_exit, Toast.LENGTH_SHORT).show();
            // The Handler is created on the main thread and clears the flag after 1500 ms, so
            // presses further apart each only show the toast again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doublePressedToExit=false;
                }
            }, 1500);

        }
    }

    /**
     * The order of steps matters. The bitmap is decoded before the DrawView is built and before
     * its size is compared. Dialogs are built before their custom views are queried. prefs and
     * editor are assigned before startTuto.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // init the ffmpeg
        ffmpeg = FFmpeg.getInstance(getApplicationContext());

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Banner ad; its listener retries the load once on failure.
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdListener(new AdListener(){
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The flag is cleared after the retry, so a second failure does not start an
                // endless chain of reloads.
                if(mTryAgain) {
                    adView.loadAd(new AdRequest.Builder().build());
                    mTryAgain = false;
                }
            }
        });
        adView.loadAd(adRequest);

        ln1 = (LinearLayout) findViewById(R.id.ln1);

        btnGoBack = (ImageButton) findViewById(R.id.btnGoBack);
        btnDone = (ImageButton) findViewById(R.id.btnDone);

        btnAdjust = (ImageButton) findViewById(R.id.btnAdjust);

        // decode the frame image into a bitmap
        bp = BitmapFactory.decodeFile( (new File(Utils.getTempDirectory(), "frame.jpg")).toString() );
        drawImg = new DrawView(this, bp);

        // Dialogs
        determinateProgressDialog = new MaterialDialog.Builder(this)
                .title(R.string.progress_processing_dialog_title)
                .content(R.string.please_wait)
                .progress(false, 100, true)
                .cancelable(false)
                .build();

        // get the video
        video = Utils.getVideo(Utils.OUTPUT_VIDEO_FINAL_KEY);


        // create the video view layout
        LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so its layout params are set by hand on the next line.
        View videoLayout = vi.inflate(R.layout.video_board, null, false);

        videoLayout.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The board's root RelativeLayout later receives the DrawView, which places the drawing
        // above the video.
        RelativeLayout rl = (RelativeLayout) videoLayout.findViewById(R.id.video_board_root);

        vid = (FensterVideoView) videoLayout.findViewById(R.id.play_video_texture);
        vid.setVideo(video.getPath());

        if(bp.getWidth() >= bp.getHeight()) {

            vid.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            vid.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        }else{

            vid.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            vid.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        }

        // Requests a new layout pass so the size set above takes effect before playback starts.
        vid.requestLayout();
        vid.start();


        // Restarting on completion is what makes the video loop endlessly.
        vid.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaplayer) {
                vid.start();
            }
        });


        // add the draw view on top of the video
        rl.addView(drawImg);

        // addView without params gives the child the RelativeLayout's default params, which is why
        // this cast holds.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) drawImg.getLayoutParams();

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;

        drawImg.setLayoutParams(params);
        // Centered and sized to fill the board, so the drawing covers the same area as the video.
        drawImg.requestLayout();

        // The ZoomView wraps the whole board, so zooming scales the video and the drawing
        // together.
        zoomView = new ZoomView(this);
        zoomView.addView(videoLayout);

        ln1.addView(zoomView);

        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveConfirmDialog.show();
            }
        });
        btnAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adjustBrushImgBtn();
            }
        });

        // Mode 0 is Context.MODE_PRIVATE; prefs and editor work on the same file.
        prefs =  getSharedPreferences("flapixPrefs", 0);
        editor = getSharedPreferences("flapixPrefs", 0).edit();
        // Must be set before the fps seek bar is preselected a few lines below.
        originalVideoFps = prefs.getInt("videoFps", Utils.DEFAULT_FPS);

        // create dialog
        saveConfirmDialog = new MaterialDialog.Builder(EditorActivity.this)
                .title(R.string.confirm)
                .content(R.string.save_confirm_text)
                .canceledOnTouchOutside(true)
                .positiveText(R.string.apply)
                .negativeText(R.string.cancel)
                .build();

        // Its custom view is searched once below, and the seek bar and radio groups are kept in
        // fields for the callbacks and loopImgBtn.
        loopMaterialDialog = new MaterialDialog.Builder(EditorActivity.this)
                .title(R.string.settings)
                .customView(R.layout.loop_settings, true)
                .canceledOnTouchOutside(true)
                .positiveText(R.string.apply)
                .negativeText(R.string.cancel)
                .build();

        brushMaterialDialog = new MaterialDialog.Builder(EditorActivity.this)
                .title(R.string.brush_settings)
                .customView(R.layout.brush_settings, true)
                .canceledOnTouchOutside(true)
                .positiveText(R.string.apply)
                .negativeText(R.string.cancel)
                .build();

        // The initial seek bar position is the fps already applied.
        fpsOriginalRangeSeekBar = (RangeSeekBar) loopMaterialDialog.getCustomView().findViewById(R.id.fpsOriginalRangeSeekBar);

        fpsOriginalRangeSeekBar.setSelectedMaxValue( originalVideoFps );

        rgOriginalFps = (RadioGroup) loopMaterialDialog.getCustomView().findViewById(R.id.rgOriginalFps);
        rgLoopingTimes = (RadioGroup) loopMaterialDialog.getCustomView().findViewById(R.id.rgLoopingNumber);
        rgVideoDirection = (RadioGroup) loopMaterialDialog.getCustomView().findViewById(R.id.rgVideoDirection);

        // Radio to seek bar sync. The button text is parsed with Integer.valueOf, so it must be a
        // plain integer; tapping the 30 button sets the seek bar maximum to 30. The isChecked test
        // skips any button that is not checked.
        rgOriginalFps.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
                String selectedStr = checkedRadioButton.getText().toString();

                if(checkedRadioButton.isChecked()){
                    // change seekbar value
                    fpsOriginalRangeSeekBar.setSelectedMaxValue( Integer.valueOf(selectedStr) );

                }
            }
        });

        // Seek bar to radio sync. All three buttons are cleared, then the one whose value equals
        // the new maximum as a string is checked; dragging to 20 leaves none checked.
        fpsOriginalRangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar,
                                                    Object minValue, Object maxValue) {

                ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps15)).setChecked(false);
                ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps30)).setChecked(false);
                ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps45)).setChecked(false);

                if( maxValue.toString().equals("15") ){
                    ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps15)).setChecked(true);
                }else if( maxValue.toString().equals("30") ){
                    ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps30)).setChecked(true);
                }else if( maxValue.toString().equals("45") ){
                    ((RadioButton) rgOriginalFps.findViewById(R.id.rbOriginalFps45)).setChecked(true);
                }

            }
        });

        // Applies the loop dialog. It re-encodes when a non-forward direction needs the reversed
        // video and that file does not exist yet, or when the seek bar fps differs from the
        // applied fps. Otherwise a direction change only re-concatenates. Example: applied fps 15,
        // seek bar 30, same direction, so the first branch stores 30 and re-encodes. Fps unchanged
        // and direction 1 to 3 with the reversed file present, so only concatenation runs. Nothing
        // changed, so only loopingTimes is updated.
        loopMaterialDialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                // The count comes from the checked button's text, not its id.
                int radioLoopingId = rgLoopingTimes.getCheckedRadioButtonId();
                RadioButton radioLoopingButton = (RadioButton) rgLoopingTimes.findViewById(radioLoopingId);
                loopingTimes = Integer.valueOf( radioLoopingButton.getText().toString() );


                int radioVideoDirectionId = rgVideoDirection.getCheckedRadioButtonId();
                View radioVideoDirectionButton = rgVideoDirection.findViewById(radioVideoDirectionId);
                // The direction comes from the button's tag, so the layout tags must be the
                // integers 1 to 4.
                int newSelectedVideoDirection = Integer.valueOf( radioVideoDirectionButton.getTag().toString() );


                // re-encode when video 2 is missing for a non-forward direction or a new fps is selected
                if( (newSelectedVideoDirection!=1 && !Utils.getVideo(Utils.OUTPUT_VIDEO_REVERSED_KEY).exists())
                        || originalVideoFps != fpsOriginalRangeSeekBar.getSelectedMaxValue().intValue() ){
                    // Playback is paused before FFmpeg works on the video files.
                    vid.pause();

                    // Both fields are updated before the task starts, so it gets the new values
                    // and loopImgBtn shows them on the next open.
                    originalVideoFps = fpsOriginalRangeSeekBar.getSelectedMaxValue().intValue();
                    selectedVideoDirection = newSelectedVideoDirection;
                    // The reversed-video file is passed as the target, together with the new
                    // direction and fps.
                    FfmpegVideoTasks.encodeVideoSequence(EditorActivity.this, ffmpeg, Utils.getVideo(Utils.OUTPUT_VIDEO_REVERSED_KEY), true, determinateProgressDialog, vid, selectedVideoDirection, originalVideoFps, 0, 1, 2);

                }else if(selectedVideoDirection!=newSelectedVideoDirection){
                    // new video direction
                    determinateProgressDialog.setContent( getString(R.string.please_wait) );
                    // Playback is paused here too, before the final video is rebuilt.
                    vid.pause();

                    selectedVideoDirection = newSelectedVideoDirection;
                    // The list depends on the new direction; concatVideos writes it into the final
                    // video file and receives the player.
                    ArrayList<File> videosArrayList = FfmpegVideoTasks.buildVideoList(selectedVideoDirection, 0);
                    File outVideo = Utils.getVideo(Utils.OUTPUT_VIDEO_FINAL_KEY);
                    FfmpegVideoTasks.concatVideos(EditorActivity.this, ffmpeg, outVideo, videosArrayList, false, determinateProgressDialog, vid);

                }

            }
        })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // Rolls the seek bar back to the applied fps. The radios are not reset
                        // here, but loopImgBtn resets them on the next open.
                        fpsOriginalRangeSeekBar.setSelectedMaxValue(originalVideoFps);
                    }
                });
        // The builder's cancel listener is read only when the dialog is built, so this one is set
        // on the dialog itself.
        loopMaterialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogAction) {
                        fpsOriginalRangeSeekBar.setSelectedMaxValue(originalVideoFps);
                    }
                });


        // Both seek bars start at the field defaults, 40 for size and 0 for hardness.
        brushSizeRangeSeekBar = (RangeSeekBar) brushMaterialDialog.getCustomView().findViewById(R.id.brushSizeRangeSeekBar);
        brushHardnessRangeSeekBar = (RangeSeekBar) brushMaterialDialog.getCustomView().findViewById(R.id.brushHardnessRangeSeekBar);

        brushSizeRangeSeekBar.setSelectedMaxValue( brushSize );
        brushHardnessRangeSeekBar.setSelectedMaxValue( brushHardness );

        // Applying copies the seek bar values into the fields first, then into the DrawView, so
        // the fields always hold what the DrawView last received.
        brushMaterialDialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                brushSize = brushSizeRangeSeekBar.getSelectedMaxValue().intValue();
                brushHardness = brushHardnessRangeSeekBar.getSelectedMaxValue().intValue();
                drawImg.setBrushSize(brushSize);
                drawImg.setBrushHardness(brushHardness);

            }
        })
        .onNegative(new MaterialDialog.SingleButtonCallback() {
            // The negative button and cancel both restore the seek bars from the fields, so
            // unapplied changes never reach the DrawView.
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                brushSizeRangeSeekBar.setSelectedMaxValue( brushSize );
                brushHardnessRangeSeekBar.setSelectedMaxValue( brushHardness );

            }
        });
        brushMaterialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogAction) {
                brushSizeRangeSeekBar.setSelectedMaxValue(brushSize);
                brushHardnessRangeSeekBar.setSelectedMaxValue(brushHardness);
            }
        });

        // Saving logs an analytics event first, then runs saveImgBtn.
        saveConfirmDialog.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {

                Utils.addFirebaseEvent(mFirebaseAnalytics, "btnSave", "Saving Cinemagraph", "Button", "select_content");

                saveImgBtn();
            }
        });

        // Runs last, once the layout exists so findViewById finds every target, and after prefs
        // and editor are assigned.
        startTuto();

    }

    /**
     * Reloads the final video and restarts it each time the activity comes to the front, for
     * example after the frames screen. It also runs right after onCreate, so the video is set a
     * second time then.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if(vid != null) {
            vid.setVideo(video.getPath());
            vid.start();
        }

    }

    /**
     * Opens the frames screen; playback resumes through onResume on return.
     */
    public void overlayFrameImgBtn(View view){

        Utils.openFramesActivity(this);

    }

    /**
     * Passes straight to the DrawView; undoImgBtn does the same for undo.
     */
    public void redoImgBtn(View view){
        drawImg.redo();
    }

    /**
     * The progress dialog is shown before any work starts. The DrawView saves its image, then
     * overlayVideoLoop gets the final video, over.png from the temp directory, overlayed.mp4 as
     * output and the loopingTimes count. The overlay task is given over.png only after saveImage
     * has returned.
     */
    public void saveImgBtn(){

        determinateProgressDialog.show();

        drawImg.saveImage();
        File overlayedVideoPath = new File(Utils.getTempDirectory(), "overlayed.mp4");
        FfmpegVideoTasks.overlayVideoLoop( this, ffmpeg, Utils.getVideo(Utils.OUTPUT_VIDEO_FINAL_KEY), new File(Utils.getTempDirectory(), "over.png"), overlayedVideoPath, loopingTimes, determinateProgressDialog, vid);

    }

    /**
     * Playback is paused before the trimmer opens. onActivityResult either re-extracts frames from
     * the trimmed source or restarts the final video.
     */
    public void trimImgBtn(View view){

        vid.pause();

        Intent trimActivity = new Intent(this, TrimmerActivity.class);
        // The trimmer works on the source video with a duration of 20, and it reports back under
        // the trim request code.
        trimActivity.putExtra(Utils.EXTRA_VIDEO_PATH, Utils.getVideo(Utils.OUTPUT_VIDEO_SOURCE_KEY).getPath());
        trimActivity.putExtra(Utils.MAX_DURATION, 20);
        // The caller extra carries this activity's class name.
        trimActivity.putExtra("caller", getClass().getName());
        // Uses the same request code that onActivityResult checks, so the result is routed back to
        // it.
        startActivityForResult(trimActivity, Utils.REQUEST_CODE_PEFORM_VIDEO_TRIM);
        overridePendingTransition(R.anim.slide_out_down, R.anim.slide_in_down);

    }

    /**
     * Steps back the DrawView's last change.
     */
    public void undoImgBtn(View view){
        drawImg.undo();
    }

    /**
     * The reverse of editImgBtn: it records the zoom focus on the first press in the same way,
     * then turns drawing off and zooming on. Whichever of the two buttons is pressed first fixes
     * zoomX and zoomY.
     */
    public void zoomImgBtn(View view){

        if(zoomX==0 && zoomY==0){
            zoomX = zoomView.getZoomFocusX();
            zoomY = zoomView.getZoomFocusY();
        }

        drawImg.setDrawEnabled(false);
        drawImg.drawBitmapCanvas(false);
        zoomView.setZoomEnabled(true);

    }
}
