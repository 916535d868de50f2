/*
 * Lets the user browse device storage and pick a file, returning its absolute path to the caller
 * in the "file_path" result extra. onCreate reads optional extras for the start directory, hidden
 * files and accepted extensions, and binds the shared files list to a FileAdapter. onResume then
 * fills the list through refreshFileList. Each refresh lists the current directory through
 * FileExtensionFilter, drops hidden entries unless they are allowed, sorts with FileComparator and
 * notifies the adapter. Tapping a directory or pressing back changes currentDirectory and
 * refreshes; tapping a file ends the activity.
 */
package me.targa.iptvbr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.targa.iptvbr.R;

public class FilePicker extends AppCompatActivity {
    /**
     * Same list instance the adapter displays; refreshFileList changes it in place, so
     * notifyDataSetChanged is enough to redraw the rows.
     */
    private ArrayList<File> files;
    private FileAdapter fileAdapter;
    private Toolbar toolbar;
    private ListView listView;
    private File currentDirectory;
    private String[] acceptedExtensions;
    /**
     * Start directory used when the intent has no file_path extra; it is computed once, when the
     * class loads.
     */
    private static final String defaultDirectory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getPath();
    private boolean showHiddenFiles = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.setTitle(getString(R.string.select_the_list));
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        TextView empty = (TextView)findViewById(R.id.empty);
        listView = (ListView)findViewById(R.id.list);
        // When the files list is empty, for example because the directory could not be listed,
        // this text view is shown instead of the list.
        listView.setEmptyView(empty);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = (File) parent.getItemAtPosition(position);
                // A regular file ends the pick with RESULT_OK; any other entry is entered as the
                // new current directory.
                if (file.isFile()) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("file_path", file.getAbsolutePath());
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    currentDirectory = file;
                    refreshFileList();
                }
            }
        });

        // The Downloads default is assigned first so that currentDirectory is never null, even
        // when no file_path extra is supplied.
        currentDirectory = new File(defaultDirectory);
        files = new ArrayList<>();
        fileAdapter = new FileAdapter(this, files);
        listView.setAdapter(fileAdapter);

        // Extensions are matched as plain name suffixes, without a leading dot.
        acceptedExtensions = new String[]{"m3u8","m3u", "txt"}; // default extensions
        if (getIntent().hasExtra("file_path")) {
            currentDirectory = new File(getIntent().getStringExtra("file_path"));
        }
        if (getIntent().hasExtra("show_hidden_files")) {
            showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
        }
        if (getIntent().hasExtra("accepted_file_extensions")) {
            ArrayList<String> collection = getIntent().getStringArrayListExtra("accepted_file_extensions");
            // An empty list from the caller leaves acceptedExtensions empty, and the filter then
            // accepts every file.
            acceptedExtensions = collection.toArray(new String[collection.size()]);
        }
    }

    @Override
    protected void onResume() {
        // The list is filled here rather than in onCreate, so it uses the extras read there and
        // re-reads the directory each time the activity returns to the foreground.
        refreshFileList();
        super.onResume();
    }

    private void refreshFileList() {
        // The list is cleared first, so a directory that yields nothing leaves it empty and the
        // empty view appears.
        files.clear();

        FileExtensionFilter filter = new FileExtensionFilter(acceptedExtensions);
        toolbar.setSubtitle(currentDirectory.toString());
        // listFiles returns null when currentDirectory cannot be listed as a directory; the null
        // check covers that case.
        File[] filesAndDirs = currentDirectory.listFiles(filter);
        if (filesAndDirs != null && filesAndDirs.length > 0) {
            for (File file : filesAndDirs) {
                // A hidden entry is kept only when show_hidden_files was set to true.
                if (!file.isHidden() || showHiddenFiles) {
                    files.add(file);
                }
            }

            Collections.sort(files, new FileComparator());
        }
        fileAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back climbs one level per press, e.g. /storage/emulated/0/Download to
        // /storage/emulated/0. Only at the root, where getParentFile is null, does it leave the
        // activity, and no result is set then.
        if (currentDirectory.getParentFile() != null) {
            currentDirectory = currentDirectory.getParentFile();
            refreshFileList();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
        }
    }

    private class FileAdapter extends ArrayAdapter<File> {

        private final List<File> items;

        public FileAdapter(Context context, List<File> items) {
            // text1 is passed to satisfy the ArrayAdapter constructor, but getView below binds
            // each row itself.
            super(context, R.layout.files_item, android.R.id.text1, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused, and its icon and text are overwritten for the new
            // position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.files_item, parent, false);
            } else {
                view = convertView;
            }

            File item = items.get(position);
            ImageView icon = (ImageView)view.findViewById(R.id.file_picker_image);
            TextView text = (TextView)view.findViewById(R.id.file_picker_text);
            text.setSingleLine(true);
            text.setText(item.getName());
            if (item.isFile()) {
                icon.setImageResource(R.drawable.ic_action_document);
            } else {
                icon.setImageResource(R.drawable.ic_action_folder_open);
            }
            return view;
        }
    }

    // Directories first, then by name ignoring case
    private class FileComparator implements Comparator {
        /**
         * Raw Comparator, so both arguments are cast to File.
         */
        public int compare(Object o1, Object o2) {
            return compareFiles((File) o1, (File) o2);
        }

        public int compareFiles(File o1, File o2) {
            // The first branch tests object identity only. Two files, two directories, or entries
            // that are neither are compared by name, e.g. "b.m3u" and "A.txt" sort as A.txt,
            // b.m3u.
            if (o1 == o2) {
                return 0;
            } else if (o1.isDirectory() && o2.isFile()) {
                return -1;
            } else if (o1.isFile() && o2.isDirectory()) {
                return 1;
            } else {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        }
    }

    private class FileExtensionFilter implements FilenameFilter {
        private final String[] extensions;

        public FileExtensionFilter(String[] extensions) {
            Log.d("###########", Arrays.toString(extensions));
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File file, String filename) {
            Log.d("###########", file.toString());
            Log.d("###########", filename);
            boolean accept = true;
            // Directories are always accepted so the user can navigate. A file passes only if its
            // name ends with an extension, e.g. "list.m3u8" passes on "m3u8" but "LIST.M3U" fails,
            // because endsWith is case-sensitive.
            if (!new File(file, filename).isDirectory() && extensions != null
                    && extensions.length > 0) {
                accept = false;
                for (String string: extensions) {
                    if (filename.endsWith(string)) {
                        accept = true;
                        break;
                    }
                }
            }
            return accept;
        }
    }
}
