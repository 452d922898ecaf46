/*
 * Holds one NavListAdapter row as strings: id, title and newCount, where "0" hides the badge.
 */
package com.telvarix.ethiopian_music;

public class NavListClass {
    public NavListClass(String id, String title,String newCount) {
        this.id = id;
        this.title = title;
        this.newCount = newCount;

    }

    public String id;
    public String title;
    public String newCount;

}
