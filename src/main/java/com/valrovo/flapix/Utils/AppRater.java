/*
 * Counts launches and records the first launch time in the "flapixapprater" preferences. Once the
 * count is at least 5 and at least 3 days have passed since the first launch, it asks for a rating
 * on every launch. "Rate now" and "never" set dontshowagain, which ends all further counting.
 * "Later" restarts both the count and the clock.
 */
package com.valrovo.flapix.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.valrovo.flapix.R;

public class AppRater {
    private static final int DAYS_UNTIL_PROMPT = 3;
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    // Asks for a rating once the app has been launched enough times over enough days
    public static void app_launched(final Context mContext) {
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = mContext.getSharedPreferences("flapixapprater", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        // The count is raised before the check, so the fifth call is the first one that can show
        // the dialog.
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means the first launch was never recorded, so this launch becomes the start
        // of the waiting period.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        editor.apply();
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            // 3 days is 259,200,000 ms. If the fifth launch comes after only 2 days, the count
            // keeps growing, and the dialog appears on the first launch after the 3 days have
            // passed.
            if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)) {
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.rate_dialog_title)
                        .setMessage(R.string.rate_dialog_message)
                        .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Failures here, such as no app handling market links, are
                                    // ignored, but the prompt is still turned off below.
                                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valrovo.flapix")));
                                } catch (Exception e) {
                                }
                                // Reuses the editor created at launch time, which already applied
                                // its earlier changes.
                                editor.putBoolean("dontshowagain", true);
                                editor.apply();
                            }
                        })
                        .setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Counting starts again from this launch
                                editor.putLong("launch_count", 0);
                                editor.putLong("date_firstlaunch", System.currentTimeMillis());
                                editor.apply();
                            }
                        })
                        .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same effect as rating now, without opening the store.
                                editor.putBoolean("dontshowagain", true);
                                editor.apply();
                            }
                        })
                        .show();
            }
        }
    }
}
