// Stand-in for the ThinDownloadManager library: how long to wait for the server, and whether a
// failed connection is tried again.
package com.thin.downloadmanager;

public interface RetryPolicy {
    int getCurrentTimeout();

    /**
     * Returns false when no retry is left; otherwise counts one and grows the timeout.
     */
    boolean retry();
}
