/*
 * App-wide constants: the server base URL that other paths are appended to, a Volley request tag,
 * file extensions, and the folder and app names.
 */
package com.telvarix.ethiopian_music;

public class Config {

    public static String DOMAIN_URL = "http://music-host.example/et-music/admin/admin/";

    public static String REQUEST_TAG = "com.androidtutorialpoint.V";

    public static String ICON_EXTENSION = ".ric";
    public static String RINGTONE_EXTENSION = ".mp3";

    public static String RINGTONE_PATH = "/Ethiopian Music";
    public static String APP_NAME = "Ethiopian Music";
}
