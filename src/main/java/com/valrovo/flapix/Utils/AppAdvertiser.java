/*
 * Decides when to show a remote promotion and shows it. Each launch, app_launched bumps a launch
 * counter and records a first-launch timestamp in the "flapixappadvertiser" preferences. Once both
 * thresholds are met, it starts GetAdTask, which downloads a JSON description in the background
 * and then, on the main thread, shows an update dialog or an image ad. The task gets the caller's
 * preferences editor so it can reset both counters whenever the JSON asks for an ad. That reset
 * restarts the waiting period.
 */
package com.valrovo.flapix.Utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.afollestad.ason.Ason;
import com.github.kevinsawicki.http.HttpRequest;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.valrovo.flapix.R;

public class AppAdvertiser {
    /**
     * Both limits must be reached together: at least 3 launches and at least 2 days since the
     * stored first-launch time.
     */
    private static final int DAYS_UNTIL_PROMPT = 2;
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    /**
     * Fetches the ad JSON in doInBackground and builds the dialog in onPostExecute. The context is
     * used for dialogs and startActivity, so it must be one that can show windows.
     */
    public static class GetAdTask extends AsyncTask<String, Long, String> {
        Context context;
        SharedPreferences.Editor editor;
        /**
         * Set on the background thread only when a request succeeds. It is then read on the main
         * thread by onPostExecute and the click listeners. It stays null when neither URL answers
         * OK.
         */
        Ason ason = null;

        public GetAdTask(Context con, SharedPreferences.Editor ed) {
            context = con;
            editor = ed;
        }

        // Tries the first URL and falls back to the second one
        @Override
        protected String doInBackground(String... urls) {
            String string = null;
            try {
                HttpRequest request = HttpRequest.get(urls[0]);
                if (request.ok()) {
                    string = request.body();
                    ason = new Ason(string);
                }else{
                    request = HttpRequest.get(urls[1]);
                    if (request.ok()) {
                        string = request.body();
                        ason = new Ason(string);
                    }
                }
                // Null when both requests fail, which onPostExecute treats as a failed download.
                return string;
            } catch (HttpRequest.HttpRequestException exception) {
                // The message becomes the result, but ason is only set after a successful request,
                // so onPostExecute still logs a failure. If the first request throws, the second
                // URL is not tried.
                return exception.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String html) {
            // Any exception here, for example a missing JSON key or an unlaunchable link, is
            // swallowed, so the ad simply does not appear.
            try {
                if (html != null && ason != null) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    // The update prompt needs all three: show_ad true, ad_type equal to "update"
                    // and a remote version above 3.
                    if (ason.getBool("show_ad") && ason.getString("ad_type").equals("update") && 3 < ason.getInt("version")) {
                        // Zeroing days_count makes the next app_launched store a fresh timestamp.
                        // The next ad therefore again waits 3 launches and 2 days.
                        editor.putLong("launch_count", 0);
                        editor.putLong("days_count", 0);
                        editor.apply();
                        dialog.setTitle(R.string.app_update_dialog_title);
                        dialog.setMessage(R.string.app_update_dialog_message).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ason.getString("update_link")));
                                context.startActivity(intent);
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.create().show();
                    }else if (ason.getBool("show_ad")) {
                        editor.putLong("launch_count", 0);
                        editor.putLong("days_count", 0);
                        editor.apply();
                        // Skip the ad when the advertised app is already installed
                        if (ason.getBool("is_app") && context.getPackageManager().getLaunchIntentForPackage(ason.getString("package_name")) != null){
                        }else {
                            // Title-less dialog whose whole content is the clickable picture. It
                            // has no buttons, so the user closes it by tapping the image or by the
                            // usual dialog cancel.
                            final Dialog dialog_ad = new Dialog(context);
                            dialog_ad.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View dialog_view = inflater.inflate(R.layout.app_advertiser, null);
                            ImageView ad_view = (ImageView) dialog_view.findViewById(R.id.ivAd);
                            // The image is loaded from the JSON "picture" URL by
                            // UrlImageViewHelper, so the dialog can show before the picture
                            // arrives.
                            UrlImageViewHelper.setUrlDrawable(ad_view, ason.getString("picture"));

                            ad_view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ason.getString("link")));
                                    context.startActivity(intent);
                                    dialog_ad.dismiss();
                                }
                            });
                            dialog_ad.setContentView(dialog_view);
                            dialog_ad.show();
                        }
                    }
                } else {
                    Log.d("MyApp", "Download failed");
                }
            }catch(Exception e){

            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            Log.d("MyApp", "Downloaded bytes: " + progress[0]);
        }
    }

    /**
     * Call once per app start. It updates the counters synchronously with apply and may start a
     * network task. All exceptions are swallowed.
     */
    public static void app_launched(Context mContext) {
        try {
            SharedPreferences prefs = mContext.getSharedPreferences("flapixappadvertiser", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // The count is incremented before the check, so the third launch is the first that can
            // qualify.
            long launch_count = prefs.getLong("launch_count", 0) + 1;
            editor.putLong("launch_count", launch_count);
            // Despite its name, days_count holds the first-launch time in epoch milliseconds, and
            // 0 means unset.
            Long date_firstLaunch = prefs.getLong("days_count", 0);
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("days_count", date_firstLaunch);
            }
            editor.apply();
            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                // 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, which still fits in an int. For
                // example, a first launch at time T qualifies from T + 172,800,000 onward.
                if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    // Resetting only launch_count here means a failed download waits another 3
                    // launches before retrying. days_count is left unchanged, so the 2-day
                    // condition stays met.
                    editor.putLong("launch_count", 0);
                    editor.apply();
                    // The second URL is the fallback used when the first does not return an OK
                    // status.
                    new GetAdTask(mContext,editor).execute(new String[]{"https://quarkbackend.com/getfile/example-user/flapixad","http://apphost.example/flapixad.json"});
                }
            }
        }catch(Exception e){
        }
    }
}
