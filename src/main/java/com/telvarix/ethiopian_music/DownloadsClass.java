/*
 * Holds the display title, formatted size string and absolute path for one listed audio file.
 */
package com.telvarix.ethiopian_music;

public class DownloadsClass {
    public String title = "";
    public String size = "";
    public String ringtonePath = "";

    public DownloadsClass(String title, String ringtonePath, String size) {
        super();
        this.title = title;
        this.ringtonePath = ringtonePath;
        this.size = size;
    }
}
