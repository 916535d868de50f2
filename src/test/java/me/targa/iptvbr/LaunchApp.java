package me.targa.iptvbr;

import static org.robolectric.Shadows.shadowOf;

import me.targa.iptvbr.activity.MainActivity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Starts" the app: launches MainActivity under Robolectric, prints its view tree and, when
 * -Dshot.file=... is given, renders the window to that PNG. Not picked up by surefire's default
 * includes (no *Test suffix); run it with AppMain or mvn test -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        dump(decor, "");
        // The closed drawer is not on screen: list its header line and items too.
        android.support.design.widget.NavigationView nav = activity.findViewById(R.id.navigation_view);
        System.out.println("Drawer: " + ((android.widget.TextView) nav.getHeaderView(0).findViewById(R.id.version)).getText());
        for (int i = 0; i < nav.getMenu().size(); i++) System.out.println("  " + nav.getMenu().getItem(i).getTitle());
        String shot = System.getProperty("shot.file");
        if (shot != null) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream os = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("wrote " + new File(shot).getAbsolutePath());
        }
    }

    private static void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        System.out.println(indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                + " " + v.getWidth() + "x" + v.getHeight()
                + (v instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) v).getText() + "\"" : ""));
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
