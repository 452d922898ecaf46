// Stand-in for the ThinDownloadManager library: one HTTP download to a file, with custom headers,
// a retry policy for connection failures (an HTTP error status fails at once) and progress.
package com.thin.downloadmanager;

import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadRequest {
    public enum Priority { LOW, NORMAL, HIGH }

    int id;
    volatile boolean cancelled;
    private final Uri uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private RetryPolicy retryPolicy = new DefaultRetryPolicy(5000, 1, 1f);
    private Uri destination;
    private DownloadStatusListener listener;

    public DownloadRequest(Uri uri) {
        this.uri = uri;
    }

    public DownloadRequest addCustomHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public DownloadRequest setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public DownloadRequest setDestinationURI(Uri destination) {
        this.destination = destination;
        return this;
    }

    /**
     * Each manager runs its downloads one at a time, in order, so the priority changes nothing.
     */
    public DownloadRequest setPriority(Priority priority) {
        return this;
    }

    public DownloadRequest setDownloadListener(DownloadStatusListener listener) {
        this.listener = listener;
        return this;
    }

    void run(Handler mainHandler) {
        File file = new File(destination.getPath());
        while (true) {
            try {
                int status = transfer(file, mainHandler);
                if (status >= 400) {
                    file.delete();
                    deliver(mainHandler, () -> listener.onDownloadFailed(id, status, "HTTP status " + status));
                } else {
                    // A download cancelled before its completion is delivered keeps no file.
                    mainHandler.post(() -> {
                        if (cancelled) {
                            file.delete();
                        } else {
                            listener.onDownloadComplete(id);
                        }
                    });
                }
                return;
            } catch (IOException e) {
                if (cancelled || !retryPolicy.retry()) {
                    file.delete();
                    deliver(mainHandler, () -> listener.onDownloadFailed(id, -1, String.valueOf(e.getMessage())));
                    return;
                }
            }
        }
    }

    /**
     * Copies the answer's body into the file, unless the server answers an error status, which
     * is returned without writing.
     */
    private int transfer(File file, Handler mainHandler) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setConnectTimeout(retryPolicy.getCurrentTimeout());
        connection.setReadTimeout(retryPolicy.getCurrentTimeout());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            int status = connection.getResponseCode();
            if (status >= 400) {
                return status;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long downloaded = done;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    deliver(mainHandler, () -> listener.onProgress(id, total, downloaded, progress));
                }
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Runs the callback on the main thread, unless the download was cancelled by then.
     */
    private void deliver(Handler mainHandler, Runnable callback) {
        mainHandler.post(() -> {
            if (!cancelled && listener != null) {
                callback.run();
            }
        });
    }
}
