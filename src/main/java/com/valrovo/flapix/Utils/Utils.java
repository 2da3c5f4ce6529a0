/*
 * Shared static helpers for the app's video pipeline. They hold intent extra keys, result codes
 * and fixed temp file names. Other helpers resolve storage locations, a public Pictures/Flapix
 * folder plus a hidden .temp subfolder, with getVideo mapping numeric keys to files in it. The
 * rest manage caches (age-based clearing, bitmaps keyed by a URL's base name), start the app's
 * activities with a slide animation, share videos through a FileProvider, and copy streams and
 * files. Methods hold no state of their own beyond two SharedPreferences entries.
 */
package com.valrovo.flapix.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valrovo.flapix.CameraActivity;
import com.valrovo.flapix.EditorActivity;
import com.valrovo.flapix.FramesActivity;
import com.valrovo.flapix.GalleryActivity;
import com.valrovo.flapix.MainActivity;
import com.valrovo.flapix.R;
import com.valrovo.flapix.ShareActivity;
import com.valrovo.flapix.TrimmerActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * Extra keys and status codes, 100–108, reported back with a result Intent. They are a
     * separate numbering from the OUTPUT_* keys below, even where the values coincide.
     */
    public static final String REPORT_CODE = "report_code";
    public static final String REPORT_MESSAGE = "report_message";

    public static final int REPORT_CODE_SUCCESS = 100;
    public static final int REPORT_CODE_FILE_PATH_NOT_VALID = 101;
    public static final int REPORT_CODE_NO_FILE_PATH_FOUND = 102;
    public static final int REPORT_CODE_INVALID_OPERATION_TYPE = 103;
    public static final int REPORT_CODE_DIALOG_CANCELLED = 104;
    public static final int REPORT_CODE_OUTPUT_FILE_CAN_NOT_BE_READ = 105;
    public static final int REPORT_CODE_INAPPROPRIATE_SELECTION = 106;
    public static final int REPORT_CODE_TRIMMING_CANCELLED = 107;
    public static final int REPORT_CODE_ERROR_DURING_TRIMMING_VIDEO = 108;

    public static final int REQUEST_CODE_PEFORM_VIDEO_TRIM = 333;
    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    public static final String EXTRA_VIDEO_TRIM_RESULT = "EXTRA_VIDEO_TRIM_RESULT";

    public static final String SOURCE_VIDEO_NAME = "vidsource.mp4";
    public static final String SOURCE_TEMPORARY_VIDEO_NAME = "sourcetemp.mp4";
    public static final String SOURCE_TEMPORARY_REVERSED_VIDEO_NAME = "sourcetemprev.mp4";
    public static final String REVERSED_VIDEO_NAME = "reversed.mp4";
    public static final String ORIGINAL_VIDEO_NAME = "original.mp4";
    public static final String FINAL_VIDEO_NAME = "output.mp4";
    public static final String FINAL_TEMPORARY_VIDEO_NAME = "outputemp.mp4";
    public static final String OVERLAY_PICTURE_NAME = "over.png";


    /**
     * Keys accepted by getVideo. Keys 3, 4 and 100 all resolve to the same output.mp4, so writing
     * one overwrites the others.
     */
    public static final int OUTPUT_TEMPORARY_VIDEO_SOURCE_KEY = 103;
    public static final int OUTPUT_TEMPORARY_REVERSED_VIDEO_SOURCE_KEY = 104;
    public static final int OUTPUT_VIDEO_SOURCE_KEY = 102;
    public static final int OUTPUT_TEMPORARY_VIDEO_FINAL_KEY = 101;
    public static final int OUTPUT_VIDEO_FINAL_KEY = 100;
    public static final int OUTPUT_VIDEO_ORIGINAL_KEY = 1;
    public static final int OUTPUT_VIDEO_REVERSED_KEY = 2;
    public static final int OUTPUT_VIDEO_ORIGINAL_REVERSED_KEY = 3;
    public static final int OUTPUT_VIDEO_REVERSED_ORIGINAL_KEY = 4;

    /**
     * Zero-padded frame file names, for example frame 42 becomes "000042.jpg", or "r000042.jpg" in
     * the reversed sequence.
     */
    public static final String FRAME_NAME_FORMAT = "%06d.jpg";
    public static final String FRAME_REVERSED_NAME_FORMAT = "r%06d.jpg";

    public static final int FILE_CHOOSER_REQUEST_CODE = 331;
    public static final String MERGE_VIDEOS_TXT_NAME = "videos.txt";

    public static final int DEFAULT_FPS = 25;
    public static final String MAX_DURATION = "duration";

    public static File getThumbsCacheDir(Context context) {
        return new File(context.getCacheDir(), "thumbs/");
    }

    // Empties the cache directory at most once every 40 days
    public static void clearCache(Context context){
        // The first call only stamps the current time, so nothing is cleared until 40 days after
        // the first run.
        SharedPreferences pref = context.getSharedPreferences("flapixPrefs", 0);
        long last_cleared = pref.getLong("last_cache_cleared", 0);
        SharedPreferences.Editor editor = pref.edit();
        if (last_cleared == 0) {
            editor.putLong("last_cache_cleared", System.currentTimeMillis());
            last_cleared = System.currentTimeMillis();
        }
        // 40L forces long arithmetic: 40 × 86,400,000 = 3,456,000,000 ms, which exceeds
        // Integer.MAX_VALUE.
        if (System.currentTimeMillis() >= last_cleared + (40L * 24 * 60 * 60 * 1000)) {
            try {
                File dir = context.getCacheDir();
                File[] children = dir.listFiles();
                if (children != null) {
                    // Only two levels are emptied. File.delete fails on a non-empty directory, so
                    // a child holding subdirectories stays behind.
                    for (File child : children){
                        File[] grandChildren = child.listFiles();
                        if (grandChildren != null) {
                            for (File grandChild : grandChildren) {
                                grandChild.delete();
                            }
                        }
                        child.delete();
                    }
                }
                // The timestamp is renewed only when the deletion pass runs without throwing, and
                // commit writes it synchronously.
                editor.putLong("last_cache_cleared", System.currentTimeMillis());
            } catch (Exception e) {
            }
        }
        editor.commit();
    }

    /**
     * Takes the text after the last "/" and before a later "?"; a "?" that comes before the last
     * "/" is ignored. For example, "dir/pic.png?w=2" gives "pic.png", or "pic" when extention is
     * true, which strips the last dot and everything after it. With no "/", index1 is -1 and the
     * whole string is used.
     */
    public static String getFileName(String str, boolean extention) {
        String fileName;

        int index1 = str.lastIndexOf("/");
        int index2 = str.lastIndexOf("?");
        if (index2 > index1) {
            fileName = str.substring(index1 + 1, index2);
        } else {
            fileName = str.substring(index1 + 1);
        }

        if (extention && fileName.contains(".")) {
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }
        return fileName;
    }

    public static File getBitmapFromCacheDir(Context context, String str) {
        // Cache entries are keyed only by base name, so "a/b.png" and "c/b.gif" both map to
        // "b.jpg" in the cache directory.
        File file = new File(context.getCacheDir(), getFileName(str, true) + ".jpg");
        if (!file.exists()) {
            return null;
        }
        return file;
    }

    public static boolean checkBitmapInCacheDir(Context context, String str) {
        return new File(context.getCacheDir(), getFileName(str, true) + ".jpg")
                .exists();
    }

    public static boolean deleteBitmapFromCacheDir(Context context, String str) {
        File file = new File(context.getCacheDir(), getFileName(str, true)
                + ".jpg");
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Writes a JPEG at quality 85, replacing any existing entry with the same base name. Returns
     * null if the file cannot be opened or written.
     */
    public static File addBitmapToCachDir(Context context, Bitmap bitmap, String str) {
        File file = new File(context.getCacheDir(), getFileName(str, true)
                + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            fos.flush();
            fos.close();
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns true whenever the EasyImage directory could be listed, even if it was empty or a
     * delete failed. The directory itself is kept.
     */
    public static boolean deleteEasyImageFromCacheDir(Context context) {
        boolean deleted = false;
        File file = new File(context.getCacheDir(), "EasyImage");
        if (file.exists()) {
            File[] children = file.listFiles();
            if (children != null) {
                deleted = true;
                for (File child : children) {
                    child.delete();
                }
            }
        }
        return deleted;
    }

    /**
     * The open* helpers cast the context to Activity for the transition, so they must be called
     * with an Activity.
     */
    public static void openGalleryActivity(Context context) {
        Intent intent = new Intent(context, GalleryActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_out_down,
                R.anim.slide_in_down);
    }

    public static  void openFramesActivity(Context context) {
        Intent intent = new Intent(context, FramesActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_out_down,
                R.anim.slide_in_down);
    }

    public static  void openEdtorActivity(Context context) {
        Intent intent = new Intent(context, EditorActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_out_down,
                R.anim.slide_in_down);
    }

    public static void openCameraActivity(Context context) {
        Intent intent = new Intent(context, CameraActivity.class);
        // NEW_TASK with CLEAR_TASK starts the camera as the only activity, so Back does not return
        // to the caller.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_out_down,
                R.anim.slide_in_down);
    }

    public static void openMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_out_down,
                R.anim.slide_in_down);
    }

    /**
     * The target receives the caller's class name and the video path, with an empty string when
     * file is null. No transition is applied here.
     */
    public static void openTrimActivity(Context context, File file) {
        Intent intent = new Intent(context, TrimmerActivity.class);
        intent.putExtra("caller", context.getClass().getName());
        if (file != null) {
            intent.putExtra("video", file.toString());
        } else {
            intent.putExtra("video", "");
        }
        context.startActivity(intent);
    }

    /**
     * file must be non-null because its path is read unconditionally.
     */
    public static void openShareActivity(Context context, File file) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("video", file.toString());
        intent.putExtra("caller", context.getClass().getName());
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_out_down,
                R.anim.slide_in_down);
    }

    /**
     * Logs a custom analytics event whose bundle carries the item id, item name and content type.
     */
    public static void addFirebaseEvent(FirebaseAnalytics mFirebaseAnalytics, String id, String name, String type, String event) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type);
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    public static File getFlapixDirectory() {
        File mediaStorageDir;
        // Without mounted external storage, the relative path "Flapix/" is used, which resolves
        // against the process working directory. Returns null if the directory cannot be created.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            mediaStorageDir = new File("Flapix/");
        } else {
            mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    "Flapix/"
            );
        }
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("Flapix diretory", "failed to create directory");
                return null;
            }
        }
        return mediaStorageDir;
    }

    public static File getNewOutputMediaFile() {
        // Millisecond precision keeps names from two saves in the same second apart, and
        // Locale.ENGLISH keeps the digits ASCII. The file itself is not created.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(new Date());
        File mediaFile = new File(getFlapixDirectory(), "Flapix_" + timeStamp + ".mp4");
        return mediaFile;
    }

    public static File getTempDirectory() {
        File mediaStorageDir = new File(getFlapixDirectory(), ".temp/");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("flapix temp directory", "failed to create directory");
                return null;
            }
        }
        // The .nomedia marker keeps the media scanner from listing temp frames and videos in
        // galleries. A failure to create it is only logged.
        File noMedia = new File(mediaStorageDir, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return mediaStorageDir;
    }

    /**
     * Takes a short name such as "instagram", not a package id. Any name getPackageName does not
     * know becomes an empty package name.
     */
    public static Boolean isAppInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        Boolean appInstalled;
        packagename = getPackageName(packagename);
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * package_name is a short service name. An empty name opens the system chooser, a known
     * installed app is targeted directly, and anything else shows a toast. If the FileProvider URI
     * cannot be built, the intent is still sent without a stream.
     */
    public static void share(Context context, File file, String option , String package_name) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setType("video/mp4");
        String packageName = getPackageName(package_name);
        try {
            // The authority must match the app's FileProvider declaration, package name plus
            // ".fileprovider". Read permission is granted so the receiving app can open the URI.
            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isAppInstalled(context, package_name)) {
            share.setPackage(packageName);
            context.startActivity(share);
        } else {
            if ("".equals(package_name)){
                context.startActivity(Intent.createChooser(share,"Choose"));
            }else {
                Toast.makeText(context, package_name + " is not installed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The match is exact and case-sensitive. For example, "whatsapp" maps to "com.whatsapp", while
     * "WhatsApp", null or any other value gives "".
     */
    public static String getPackageName(String packagename){
        String package_name = "";
        if ("instagram".equals(packagename)) {
            package_name = "com.instagram.android";
        } else if ("facebook".equals(packagename)) {
            package_name = "com.facebook.katana";
        } else if ("whatsapp".equals(packagename)) {
            package_name = "com.whatsapp";
        }
        return package_name;
    }

    /**
     * English grouping with at most two decimals, for example 1234.567 becomes "1,234.57" and 2.0
     * becomes "2".
     */
    public static String nFormate(double n) {
        NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
        f.setMaximumFractionDigits(2);
        return f.format(n);
    }

    /**
     * Fits the bitmap inside the requested box while keeping its aspect ratio, and returns it
     * unchanged if either size is not positive. For 400×200 asked into 100×100, ratio 2 gives
     * 100×50; for 200×400, ratio 0.5 gives 50×100.
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (newWidth > 0 && newHeight > 0) {
            float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
            if (ratio > 1) {
                newHeight = (int) (newWidth / ratio);
            } else if (ratio == 1) {
                newHeight = newWidth;
            } else {
                newWidth = (int) (ratio * newHeight);
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }
        return bitmap;
    }

    /**
     * Writes a PNG, whose quality argument has no effect. A null URI is a silent no-op. Open
     * errors are logged and rethrown, and the stream is closed either way.
     */
    public static void saveBitmapToFile(Context context, Bitmap bitmap, Uri uri)
            throws IOException {
        if (uri == null) {
            return;
        }
        OutputStream output = null;
        try {
            output = context.getContentResolver().openOutputStream(uri);
            if (output != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
        } catch (IOException e) {
            Log.e("Sa",
                    "Cannot open file: " + uri.toString() + " : "
                            + e.getMessage());
            throw e;

        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Closes the caller's input stream as well as the file. The loop stops when read returns -1 at
     * end of stream.
     */
    public static void copyInputStream(InputStream in, File dst) throws IOException {
        dst.createNewFile();
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * Same copy as copyInputStream, but try-with-resources closes both streams even if opening the
     * output fails.
     */
    public static void copyInputStreamToFile( InputStream in, File file ) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[1024];
            int len;
            while((len=input.read(buf))>0){
                out.write(buf,0,len);
            }
        }
    }

    /**
     * Empties subdirectories such as frames/ but keeps the directories themselves, and only one
     * level deep. Plain files, including .nomedia, are deleted; getTempDirectory recreates
     * .nomedia on its next call.
     */
    public static void clearTempDirectory(){
        File temp = getTempDirectory();
        File[] files = temp == null ? null : temp.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            File[] frames = file.listFiles();
            if (file.isDirectory() && frames != null) {
                for(File frame : frames) {
                    frame.delete();
                }
            }else {
                file.delete();
            }
        }
    }

    public static File getTempFramesDirectory() {
        File mediaStorageDir = new File(getTempDirectory(), "frames/");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("flapix temp directory", "failed to create directory");
                return null;
            }
        }
        return mediaStorageDir;
    }

    /**
     * Maps an OUTPUT_* key to its fixed name inside the temp directory; an unrecognised key
     * returns null. Only the path is built, and no file is created.
     */
    public static File getVideo(int videonumber) {
        File file = null;
        if (videonumber == OUTPUT_VIDEO_SOURCE_KEY) {
            file = new File(getTempDirectory() + File.separator
                    + SOURCE_VIDEO_NAME);
        }else if(videonumber == OUTPUT_TEMPORARY_VIDEO_SOURCE_KEY) {
            file = new File(getTempDirectory() + File.separator
                    + SOURCE_TEMPORARY_VIDEO_NAME);
        }else if(videonumber == OUTPUT_TEMPORARY_REVERSED_VIDEO_SOURCE_KEY) {
            file = new File(getTempDirectory() + File.separator
                    + SOURCE_TEMPORARY_REVERSED_VIDEO_NAME);
        }else if(videonumber == OUTPUT_VIDEO_ORIGINAL_KEY) {
            file = new File(getTempDirectory() + File.separator
                    + ORIGINAL_VIDEO_NAME);
        }else if(videonumber == OUTPUT_VIDEO_REVERSED_KEY) {
            file = new File(getTempDirectory() + File.separator
                    + REVERSED_VIDEO_NAME);
        }else if(videonumber == OUTPUT_VIDEO_ORIGINAL_REVERSED_KEY) {
            file = new File(getTempDirectory() + File.separator
                    + FINAL_VIDEO_NAME);
        }else if(videonumber == OUTPUT_VIDEO_REVERSED_ORIGINAL_KEY) {
            file = new File(getTempDirectory() + File.separator
                    + FINAL_VIDEO_NAME);
        }else if(videonumber == OUTPUT_VIDEO_FINAL_KEY) {
            file = new File(getTempDirectory() + File.separator
                    + FINAL_VIDEO_NAME);
        }else if(videonumber == OUTPUT_TEMPORARY_VIDEO_FINAL_KEY) {
            file = new File(getTempDirectory() + File.separator
                    + FINAL_TEMPORARY_VIDEO_NAME);
        }
        return file;
    }

    /**
     * Overwrites the file with the string's bytes in the platform default charset. Errors are only
     * logged, so callers cannot tell whether the write succeeded.
     */
    public static void writeInFile(File filePath, String fileData) {
        try (FileOutputStream fileOutput = new FileOutputStream(filePath)) {
            fileOutput.write(fileData.getBytes());
            fileOutput.flush();
        } catch (FileNotFoundException e) {
            Log.e("flapix writeInFile", "file: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("flapix writeInFile", "file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static void readFile(Context mContext, File filePath) {
        try {
            FileInputStream fin = new FileInputStream(filePath);
            fin.close();
        } catch (FileNotFoundException e) {
            Log.e("flapix readFile", "file: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("flapix readFile", "file: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Overwrites dest with a single channel transfer of source's size. Both channels are closed in
     * finally, which also closes their streams.
     */
    public static void copyFileUsingFileChannels(File source, File dest)
            throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(dest).getChannel();
            outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }
}
