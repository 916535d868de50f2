/*
 * Robolectric tests for FilePicker's listing, navigation and result, plus EpgUtil's time, day and
 * image helpers. A temp folder of five small files and one empty subfolder is listed, and the
 * names are read back from the ListView adapter. That checks folder-first ordering, extension and
 * hidden-file filtering, moving into and out of a folder, and the absolute path returned on a
 * pick.
 */
package me.targa.iptvbr;

import static me.targa.iptvbr.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.targa.iptvbr.activity.FilePicker;
import me.targa.iptvbr.utils.EpgUtil;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    /**
     * The names mix letter cases and extensions, and one starts with a dot, so the filters can be
     * told apart by which files show.
     */
    private static File folder() throws Exception {
        File dir = Files.createTempDirectory("picker").toFile();
        for (String name : new String[]{"a.m3u", "B.txt", "c.jpg", ".d.m3u", "LIST.M3U"})
            Files.write(new File(dir, name).toPath(), "#EXTM3U\n".getBytes());
        new File(dir, "sub").mkdir();
        return dir;
    }

    private static List<String> shown(FilePicker picker) {
        ListView list = picker.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            names.add(((File) list.getItemAtPosition(i)).getName());
        return names;
    }

    private static FilePicker open(Intent intent) {
        return launch(FilePicker.class, intent.setClass(RuntimeEnvironment.getApplication(), FilePicker.class));
    }

    @Test
    public void listsFoldersThenListsEntersClimbsAndReturnsThePath() throws Exception {
        File dir = folder();
        FilePicker picker = open(new Intent().putExtra("file_path", dir.getPath()));
        // By default the folder comes first, then a.m3u and B.txt. c.jpg, the dot-file and
        // LIST.M3U are left out, so the default extension match is case-sensitive.
        assertEquals(List.of("sub", "a.m3u", "B.txt"), shown(picker));
        assertEquals(dir.getPath(), picker.getSupportActionBar().getSubtitle().toString());
        ListView list = picker.findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(new File(dir, "sub").getPath(), picker.getSupportActionBar().getSubtitle().toString());
        // An empty folder shows the empty view instead of rows.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.empty).getVisibility());
        // Back climbs to the parent folder instead of closing the picker.
        picker.onBackPressed();
        assertEquals(List.of("sub", "a.m3u", "B.txt"), shown(picker));
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The pick returns the absolute path under file_path with RESULT_OK.
        assertEquals(new File(dir, "a.m3u").getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));
    }

    @Test
    public void extensionsHiddenFilesAndMissingFolder() throws Exception {
        File dir = folder();
        ArrayList<String> extensions = new ArrayList<>(List.of("jpg", "M3U"));
        // An empty extension list accepts every file, and show_hidden_files adds the dot-file.
        // After the folder, names are sorted ignoring case: ".d.m3u", "a.m3u", "B.txt", "c.jpg",
        // "LIST.M3U".
        assertEquals(List.of("sub", ".d.m3u", "a.m3u", "B.txt", "c.jpg", "LIST.M3U"), shown(open(new Intent()
                .putExtra("file_path", dir.getPath()).putExtra("show_hidden_files", true)
                .putStringArrayListExtra("accepted_file_extensions", new ArrayList<>()))));
        // "M3U" matches LIST.M3U but not a.m3u, so given extensions must match the case exactly.
        assertEquals(List.of("sub", "c.jpg", "LIST.M3U"), shown(open(new Intent()
                .putExtra("file_path", dir.getPath()).putStringArrayListExtra("accepted_file_extensions", extensions))));
        // A folder that does not exist gives an empty list and the empty view, without closing the
        // picker.
        FilePicker missing = open(new Intent().putExtra("file_path", new File(dir, "gone").getPath()));
        assertTrue(shown(missing).isEmpty());
        assertEquals(View.VISIBLE, missing.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void epgFormatsTimesAndLoadsImagesIntoTheirTarget() throws Exception {
        // The Joda default zone is set to UTC so that time 0, the Unix epoch, formats as midnight
        // on a Thursday.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        assertEquals("00:00", EpgUtil.formatTime(0));
        // 13 * 60 + 45 = 825 minutes, which is 49,500,000 ms, and formats in 24-hour style as
        // "13:45".
        assertEquals("13:45", EpgUtil.formatTime(((13 * 60) + 45) * 60000L));
        assertEquals("Thursday", EpgUtil.formatDate(0));

        try (TestSupport.Web web = new TestSupport.Web()) {
            web.put("/p.png", 200, java.util.Base64.getDecoder().decode(
                    "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="));
            AtomicReference<Bitmap> loaded = new AtomicReference<>();
            Target target = new Target() {
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    loaded.set(bitmap);
                }

                public void onBitmapFailed(Drawable errorDrawable) {
                }

                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            // The load is asynchronous and resizes to 8 by 6. The target stores the bitmap, and
            // the wait polls until it arrives.
            EpgUtil.loadImage(RuntimeEnvironment.getApplication(), web.url("/p.png"), 8, 6, target);
            waitUntil("image", () -> loaded.get() != null);
            assertEquals(8, loaded.get().getWidth());
            assertEquals(6, loaded.get().getHeight());
        }
    }
}
