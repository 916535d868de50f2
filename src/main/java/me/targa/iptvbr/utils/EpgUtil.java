/*
 * Formats epoch-millisecond times for the program guide and loads guide images through one Picasso
 * instance, which is built lazily from the first context passed in and then shared by every later
 * loadImage call.
 */
package me.targa.iptvbr.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EpgUtil {

    /**
     * The pattern gives 24-hour hours and minutes in the default time zone, for example 21:05.
     */
    private static final DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
    private static Picasso picasso = null;

    public static String formatTime(long millis) {
        return timeFormatter.print(millis);
    }

    public static String formatDate(long millis) {
        DateTime dateTime = new DateTime(millis);

        // Returns only the weekday name in the default locale, not a full date.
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

    private static void initPicasso(Context context) {
        // The instance is built once, so contexts passed on later calls are ignored. Load failures
        // are only logged.
        if (picasso == null) {
            picasso = new Picasso.Builder(context).listener(new Picasso.Listener() {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
                    Log.e("EPGUtil", String.valueOf(e.getMessage()));
                }
            }).build();
        }
    }
}
