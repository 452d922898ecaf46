/*
 * Builds, on first use, one Volley request queue and an image loader that reads through a small
 * in-memory bitmap cache, then hands out the same pair to every caller. Requests go onto the queue
 * with a tag.
 */
package com.telvarix.ethiopian_music;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The Volley request queue and image loader that the whole app shares.
 */
public class AppSingleton {
    private static AppSingleton instance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private AppSingleton(Context context) {
        // The application context is used, so the queue does not hold on to the activity or view
        // context that first asked for it.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so LruCache counts entries: at most 40 bitmaps stay
            // cached, keyed by the string the loader passes.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so two threads cannot each create an instance. Later calls ignore their
     * context.
     */
    public static synchronized AppSingleton getInstance(Context context) {
        if (instance == null) {
            instance = new AppSingleton(context);
        }
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        requestQueue.add(request);
    }
}
