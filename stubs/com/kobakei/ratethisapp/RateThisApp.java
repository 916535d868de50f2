// Stand-in for the RateThisApp library (not served here), a small working replacement: it counts
// the app's starts, keeps the first start's date, and once the app was started 10 times over 7
// days asks the user to rate it, until the user rated it or said never.
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.concurrent.TimeUnit;

public class RateThisApp {
    private static final String PREFS = "RateThisApp";
    /**
     * Fixed thresholds here, where the library reads its day and launch criteria from a config
     * passed to init.
     */
    private static final int MIN_LAUNCHES = 10;
    private static final long MIN_MILLIS = TimeUnit.DAYS.toMillis(7);

    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("install_date"))
            editor.putLong("install_date", System.currentTimeMillis());
        editor.putInt("launch_times", prefs.getInt("launch_times", 0) + 1).apply();
    }

    public static boolean showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean("opt_out", false) || prefs.getInt("launch_times", 0) < MIN_LAUNCHES
                || System.currentTimeMillis() - prefs.getLong("install_date", System.currentTimeMillis()) < MIN_MILLIS)
            return false;
        new AlertDialog.Builder(context)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("opt_out", true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putLong("install_date", System.currentTimeMillis()).putInt("launch_times", 0).apply();
                    }
                })
                .setNegativeButton("Never", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("opt_out", true).apply();
                    }
                })
                .show();
        return true;
    }
}
