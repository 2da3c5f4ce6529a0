// Stand-in for BetterVideoPlayer: a framework VideoView that reports its state to a
// BetterVideoCallback.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

public class BetterVideoPlayer extends VideoView {
    private BetterVideoCallback callback;

    public BetterVideoPlayer(Context context) {
        super(context);
        init();
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Forwards only prepared, completion and error; buffering and control toggles, which the
     * library reports, never reach the callback.
     */
    private void init() {
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (callback != null) {
                    callback.onPrepared(BetterVideoPlayer.this);
                }
            }
        });
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (callback != null) {
                    callback.onCompletion(BetterVideoPlayer.this);
                }
            }
        });
        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (callback != null) {
                    callback.onError(BetterVideoPlayer.this, new Exception("what=" + what + ", extra=" + extra));
                }
                return true;
            }
        });
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setSource(Uri source) {
        if (callback != null) {
            callback.onPreparing(this);
        }
        setVideoURI(source);
    }

    @Override
    public void start() {
        super.start();
        if (callback != null) {
            callback.onStarted(this);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (callback != null) {
            callback.onPaused(this);
        }
    }
}
