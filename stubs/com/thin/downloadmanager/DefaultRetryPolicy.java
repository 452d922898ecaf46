// Stand-in for the ThinDownloadManager library: a retry policy whose timeout grows by the backoff
// multiplier at each retry, up to a number of retries.
package com.thin.downloadmanager;

public class DefaultRetryPolicy implements RetryPolicy {
    private int currentTimeout;
    private int retries;
    private final int maxRetries;
    private final float backoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeout = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeout;
    }

    @Override
    public boolean retry() {
        if (retries >= maxRetries) {
            return false;
        }
        retries++;
        currentTimeout = (int) Math.min(Integer.MAX_VALUE, currentTimeout * (1.0 + backoffMultiplier));
        return true;
    }
}
