// Stand-in for the mukesh permissions helper: checks and requests runtime permissions through
// the framework Activity.
package com.mukesh.permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

public class AppPermissions {
    private final Activity activity;

    public AppPermissions(Activity activity) {
        this.activity = activity;
    }

    public boolean hasPermission(String[] permissions) {
        for (String permission : permissions) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public void requestPermission(String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
