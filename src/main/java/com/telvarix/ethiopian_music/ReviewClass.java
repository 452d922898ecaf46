/*
 * Holds one review as strings: id, reviewer name, comment, star count and date. ReviewAdapter
 * shows every field but id, and parses numStars as a number.
 */
package com.telvarix.ethiopian_music;

public class ReviewClass {
    public ReviewClass(String id, String name, String comment, String numStars, String reviewDate) {
        this.id = id;
        this.name = name;
        this.comment = comment;
        this.numStars = numStars;
        this.reviewDate = reviewDate;
    }

    public String id;
    public String name;
    public String comment;
    public String numStars;
    public String reviewDate;
}
