package me.targa.iptvbr.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Target;

/**
 * Holds one shared formatter and one lazily built image loader for all callers.
 */
public class EpgUtil {

    private static final org.joda.time.format.DateTimeFormatter timeFormatter = org.joda.time.format.DateTimeFormat.forPattern("HH:mm");
    private static com.squareup.picasso.Picasso picasso = null;

    public static String formatTime(long millis) {
        return timeFormatter.print(millis);
    }

    public static String formatDate(long millis) {
        org.joda.time.DateTime dateTime = new org.joda.time.DateTime(millis);

        return dateTime.dayOfWeek().getAsText();
    }

    public static void loadImage(Context context, String url, int width, int height, Target callback) {
        initPicasso(context);

        picasso
        .load(url)
        .resize(width, height)
        .centerCrop()
        .into(callback);
    }

    /**
     * Builds the loader once, on first use; every later call reuses the same instance.
     */
    private static void initPicasso(Context context) {
        if (picasso == null) {
            picasso = new com.squareup.picasso.Picasso.Builder(context).listener(new com.squareup.picasso.Picasso.Listener() {
                @Override
                public void onImageLoadFailed(com.squareup.picasso.Picasso picasso, Uri uri, Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so the
                    // log call always gets a string.
                    Log.e("EPGUtil", String.valueOf(e.getMessage()));
                }
            }).build();
        }
    }
}
