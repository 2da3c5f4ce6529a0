// Stand-in for the FFmpeg-Android library's FFmpeg: runs the ffmpeg executable named by the system
// property "ffmpeg.path" (the build points it at ffmpeg 7.1 from org.bytedeco:ffmpeg), or the ffmpeg
// found on PATH when it is not set, in a plain thread, and reports to the handler on the main thread.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private static final String EXECUTABLE = System.getProperty("ffmpeg.path", "ffmpeg");
    private static Boolean available;

    private Handler mainHandler;
    private boolean running;

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Ignores the handler: the library unpacks its bundled binary and reports through the
     * handler's callbacks, while this runs the executable with -version once, caches whether it
     * exited with 0 and throws when it did not.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (available == null) {
            try {
                Process p = new ProcessBuilder(EXECUTABLE, "-version")
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
                available = p.waitFor() == 0;
            } catch (IOException | InterruptedException ex) {
                available = false;
            }
        }
        if (!available) {
            throw new FFmpegNotSupportedException();
        }
    }

    public void execute(final String[] args, final ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException();
        }
        running = true;
        mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onStart();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                runProcess(args, handler);
            }
        }).start();
    }

    private void runProcess(String[] args, final ExecuteBinaryResponseHandler handler) {
        List<String> command = new ArrayList<>();
        command.add(EXECUTABLE);
        command.addAll(Arrays.asList(args));
        final StringBuilder all = new StringBuilder();
        boolean ok;
        try {
            Process process = new ProcessBuilder(command)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .redirectErrorStream(true)
                    .start();
            Reader reader = new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8);
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                all.append((char) c);
                if (c == '\n' || c == '\r') {
                    postLine(line.toString(), handler);
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            }
            postLine(line.toString(), handler);
            ok = process.waitFor() == 0;
        } catch (IOException | InterruptedException ex) {
            all.setLength(0);
            all.append(ex.getMessage());
            ok = false;
        }
        final boolean success = ok;
        final String output = all.toString();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                running = false;
                if (success) {
                    handler.onSuccess(output);
                } else {
                    handler.onFailure(output);
                }
                handler.onFinish();
            }
        });
    }

    private void postLine(final String line, final ExecuteBinaryResponseHandler handler) {
        if (line.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handler.onProgress(line);
            }
        });
    }
}
