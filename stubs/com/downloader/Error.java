// Stand-in for the PRDownloader library: why a download failed (an HTTP status, or -1 for a
// connection failure, with its message).
package com.downloader;

public class Error {
    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return " (" + code + ": " + message + ")";
    }
}
