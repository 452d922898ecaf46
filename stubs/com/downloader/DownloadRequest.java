// Stand-in for the PRDownloader library: one download, run by the ThinDownloadManager stand-in,
// its progress and result handed to this library's listeners on the main thread.
package com.downloader;

import android.net.Uri;

import com.thin.downloadmanager.DownloadStatusListener;
import com.thin.downloadmanager.ThinDownloadManager;

import java.io.File;

public class DownloadRequest {
    private final DownloadRequestBuilder builder;
    private OnProgressListener onProgressListener;

    DownloadRequest(DownloadRequestBuilder builder) {
        this.builder = builder;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
        return this;
    }

    /**
     * Starts the download and returns its id.
     */
    public int start(final OnDownloadListener onDownloadListener) {
        ThinDownloadManager manager = new ThinDownloadManager();
        manager.add(new com.thin.downloadmanager.DownloadRequest(Uri.parse(builder.url))
                .setDestinationURI(Uri.fromFile(new File(builder.dirPath, builder.fileName)))
                .setDownloadListener(new DownloadStatusListener() {
                    @Override
                    public void onDownloadComplete(int id) {
                        onDownloadListener.onDownloadComplete();
                    }

                    @Override
                    public void onDownloadFailed(int id, int errorCode, String errorMessage) {
                        onDownloadListener.onError(new Error(errorCode, errorMessage));
                    }

                    @Override
                    public void onProgress(int id, long totalBytes, long downloadedBytes, int progress) {
                        if (onProgressListener != null) {
                            onProgressListener.onProgress(new Progress(downloadedBytes, totalBytes));
                        }
                    }
                }));
        // The id is the download's place in this stub's registry, counting from 1. PRDownloader
        // instead derives the id from the url, folder and file name.
        return PRDownloader.register(manager);
    }
}
