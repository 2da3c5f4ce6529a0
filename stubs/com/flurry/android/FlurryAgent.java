// Stand-in for Flurry analytics: starting it only writes a log line.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.d("FlurryAgent", "analytics would start (logEnabled=" + logEnabled + "), no network used");
        }
    }
}
