package com.valrovo.flapix;

import android.os.Bundle;

/**
 * The main screen that goes straight to the recorder; MainActivity.onActivityResult then copies
 * the recording and opens the frames screen.
 */
public class CameraActivity extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start, so a recreated screen does not open the recorder twice.
        if (savedInstanceState == null) {
            // Called directly, not from a click, so the View argument is null.
            saveImgBtn(null);
        }
    }
}
