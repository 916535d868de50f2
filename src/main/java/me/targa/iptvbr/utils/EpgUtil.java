package me.targa.iptvbr.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.b.b.ac;

/**
 * Holds one shared formatter and one lazily built image loader for all callers.
 */
public class EpgUtil {

    private static final org.b.a.d.b timeFormatter = org.b.a.d.a_2.a("HH:mm");
    private static com.b.b.t picasso = null;

    public static String formatTime(long millis) {
        return timeFormatter.a(millis);
    }

    public static String formatDate(long millis) {
        org.b.a.m dateTime = new org.b.a.m(millis);

        return dateTime.d().g();
    }

    public static void loadImage(Context context, String url, int width, int height, ac callback) {
        initPicasso(context);

        picasso
        .a(url)
        .a(width, height)
        .c()
        .a(callback);
    }

    /**
     * Builds the loader once, on first use; every later call reuses the same instance.
     */
    private static void initPicasso(Context context) {
        if (picasso == null) {
            picasso = new com.b.b.t.a_2(context).a(new com.b.b.t.c() {
                @Override
                public void a(com.b.b.t picasso, Uri uri, Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so the
                    // log call always gets a string.
                    Log.e("EPGUtil", String.valueOf(e.getMessage()));
                }
            }).a();
        }
    }
}
