// Stand-in for LightCompressor (com.abedelazizshe.lightcompressorlibrary): a plain stand-in. Re-
// encoding video is done by no package available here, so start() copies the source's bytes to the
// destination on a background thread and reports start, progress (percent) and success, or failure
// for a missing or unreadable source, on the main thread. cancel() stops the running copies and
// reports onCancelled.
package com.abedelazizshe.lightcompressorlibrary;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoCompressor {

    /** The cancel flags of the copies still running. */
    private static final Set<AtomicBoolean> RUNNING = new HashSet<>();

    public static synchronized void start(final String srcPath, final String destPath,
                                          final CompressionListener listener, VideoQuality quality,
                                          boolean isMinBitRateEnabled, boolean keepOriginalResolution) {
        final AtomicBoolean cancelled = new AtomicBoolean();
        RUNNING.add(cancelled);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(srcPath, destPath, listener, cancelled);
                } finally {
                    synchronized (VideoCompressor.class) {
                        RUNNING.remove(cancelled);
                    }
                }
            }
        }, "VideoCompressor").start();
    }

    /** Stops the running copies, if any; their listeners get onCancelled. Does nothing when idle. */
    public static synchronized void cancel() {
        for (AtomicBoolean cancelled : RUNNING) {
            cancelled.set(true);
        }
    }

    private static void copy(String srcPath, String destPath, final CompressionListener listener,
                             AtomicBoolean cancelled) {
        final Handler main = new Handler(Looper.getMainLooper());
        File src = new File(srcPath);
        if (!src.isFile()) {
            fail(main, listener, "The source file does not exist: " + srcPath);
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
            }
        });
        File dest = new File(destPath);
        if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
        long total = src.length();
        long done = 0;
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (cancelled.get()) {
                    break;
                }
                out.write(buffer, 0, n);
                done += n;
                final float percent = total == 0 ? 100f : done * 100f / total;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(percent);
                    }
                });
            }
        } catch (IOException e) {
            fail(main, listener, e.toString());
            return;
        }
        if (cancelled.get()) {
            dest.delete();
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCancelled();
                }
            });
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    private static void fail(Handler main, final CompressionListener listener, final String message) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(message);
            }
        });
    }
}
