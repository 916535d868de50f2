/*
 * Builds one centred text view in code, with no layout resource, that shows the app name and, on
 * the next line, the version label followed by the installed versionName.
 */
package me.targa.iptvbr.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import me.targa.iptvbr.R;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(20);
        // Stays empty if the package lookup fails, so the second line then ends right after the
        // label.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        text.setText(getString(R.string.app_name) + "\n" + getString(R.string.version) + " " + version);
        setContentView(text);
    }
}
