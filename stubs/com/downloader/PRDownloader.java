// Stand-in for the PRDownloader library: downloads run through the ThinDownloadManager stand-in,
// one manager per download, so that a download can be paused (stopped) or cancelled by its id.
package com.downloader;

import android.content.Context;

import com.thin.downloadmanager.ThinDownloadManager;

import java.util.ArrayList;
import java.util.List;

public class PRDownloader {
    private static final List<ThinDownloadManager> downloads = new ArrayList<>();

    /**
     * The stand-in keeps no settings, so there is nothing to set up.
     */
    public static void initialize(Context context) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    static synchronized int register(ThinDownloadManager manager) {
        downloads.add(manager);
        return downloads.size();
    }

    /**
     * This stand-in can't resume, so pausing stops the download as cancel does.
     */
    public static void pause(int downloadId) {
        cancel(downloadId);
    }

    /**
     * Stops the download: its partial file is deleted and no callback follows.
     */
    public static synchronized void cancel(int downloadId) {
        if (downloadId > 0 && downloadId <= downloads.size()) {
            downloads.get(downloadId - 1).cancelAll();
        }
    }
}
