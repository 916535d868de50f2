/*
 * Compares the installed version code with the one saved in the startup preferences and always
 * overwrites the saved value, so the toast appears on a single start only.
 */
package me.targa.iptvbr.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import me.targa.iptvbr.R;

/**
 * Remembers the version code of the last start. On the first start after it changed, the new
 * version line is shown once.
 */
public class AppStartupChecker {
    private static final String KEY = "versionCode";
    private final Activity activity;

    public AppStartupChecker(Activity activity) {
        this.activity = activity;
    }

    public void check() {
        PackageInfo info;
        try {
            info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("startup", Context.MODE_PRIVATE);
        // -1 marks a first install: nothing is shown then, and the code is only saved.
        int stored = prefs.getInt(KEY, -1);
        // Saved before the comparison, which uses the old value kept in stored; apply writes in
        // the background.
        prefs.edit().putInt(KEY, info.versionCode).apply();
        if (stored != -1 && stored != info.versionCode)
            Toast.makeText(activity, activity.getString(R.string.version) + " " + info.versionName, Toast.LENGTH_LONG).show();
    }
}
