// Stand-in for the ThinDownloadManager library: downloads each added request over HTTP on its own
// worker thread and reports to the request's listener on the main thread.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThinDownloadManager {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final List<DownloadRequest> requests = new ArrayList<>();

    /**
     * Queues the download and returns its id.
     */
    public int add(final DownloadRequest request) {
        request.id = requests.size() + 1;
        requests.add(request);
        worker.execute(() -> request.run(mainHandler));
        return request.id;
    }

    /**
     * Ends the worker thread; downloads already queued still finish.
     */
    public void release() {
        worker.shutdown();
    }

    /**
     * Stops every download of this manager: the partial file is deleted and no callback follows.
     */
    public void cancelAll() {
        for (DownloadRequest request : requests) {
            request.cancelled = true;
        }
        worker.shutdown();
    }
}
