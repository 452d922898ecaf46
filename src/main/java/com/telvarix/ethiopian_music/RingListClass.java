/*
 * Holds one RingListAdapter item, every field a string. The constructor takes imagePath,
 * categoryName, avg_rate and total_rate in that order, which differs from the field order below,
 * so callers must follow the constructor. An id of "c" marks a row that shows its category header.
 */
package com.telvarix.ethiopian_music;

public class RingListClass {
    public RingListClass(String id, String title, String description, String ringtonePath, String categoryID, String dateTime, String imagePath, String categoryName, String avg_rate, String total_rate) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.ringtonePath = ringtonePath;
        this.categoryID = categoryID;
        this.dateTime = dateTime;
        this.imagePath = imagePath;
        this.categoryName = categoryName;
        this.avg_rate = avg_rate;
        this.total_rate = total_rate;
    }

    public String id;
    public String title;
    public String description;
    public String ringtonePath;
    public String categoryID;
    public String categoryName;
    public String dateTime;
    public String imagePath;
    public String avg_rate;
    public String total_rate;
}
