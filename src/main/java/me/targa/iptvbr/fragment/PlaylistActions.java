/*
 * Lists the non-hidden playlists in a reorderable RecyclerView and carries out the actions on
 * them: opening a playlist's categories, editing, deleting, adding by URL or local path, importing
 * a Base64 bundle of lists, and creating a home-screen shortcut. The playlists field is loaded in
 * setupRecyclerView, ordered by the stored position column, and is the shared state. The add,
 * import, move and delete paths keep each element's position equal to its index and save through
 * Sugar ORM before notifying the adapter. CategoryActivity is opened for result with request code
 * 1, and onActivityResult copies its channel count, logo and name back into the matching playlist.
 */
package me.targa.iptvbr.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.adapter.PlaylistAdapter;
import me.targa.iptvbr.activity.CategoryActivity;
import me.targa.iptvbr.activity.MainActivity;
import me.targa.iptvbr.model.Category;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Playlist;
import me.targa.iptvbr.utils.EmptyRecyclerView;
import me.targa.iptvbr.utils.HttpUtil;
import me.targa.iptvbr.utils.ItemClickSupport;
import me.targa.iptvbr.utils.PlaylistBottomSheet;
import me.targa.iptvbr.utils.ReorderTouchHelper;

import org.apache.commons.io.IOUtils;

public class PlaylistActions extends BaseFragment {
    private PlaylistAdapter playlistAdapter;
    /**
     * Loaded in setupRecyclerView and passed to the adapter. Index i is expected to hold the
     * playlist whose stored position is i.
     */
    private List<Playlist> playlists;

    /**
     * Stores the position under the key "1" in the given fragment's arguments and returns that
     * same instance.
     */
    public static PlaylistActions newInstance(int position, PlaylistActions fragment) {
        Bundle args = new Bundle();
        args.putInt("1", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, so the search menu is added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);

        // The searchable configuration is looked up for the host activity's component, so the
        // SearchView is bound to that activity's search setup.
        SearchManager searchManager = (SearchManager) getFragmentActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchInfo = searchManager.getSearchableInfo(getFragmentActivity().getComponentName());

        MenuItem item = menu.findItem(R.id.action_search);
        // The null check means a menu without action_search leaves search unset instead of
        // crashing.
        if (item != null) {
            SearchView mSearchView = (SearchView) item.getActionView();
            mSearchView.setSearchableInfo(searchInfo);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playlist, container, false);

        EmptyRecyclerView rView = (EmptyRecyclerView) rootView.findViewById(R.id.list);
        rView.setHasFixedSize(true);
        rView.setLayoutManager(new LinearLayoutManager(getFragmentActivity()));
        // With no item animator, the full notifyDataSetChanged calls made after a drag, delete or
        // import redraw rows without animating them.
        rView.setItemAnimator(null);
        rView.setEmptyView(rootView.findViewById(R.id.list_empty));
        // savedInstanceState is passed on only so the URL-intent handling at the end of setup runs
        // on a fresh start and not again after re-creation.
        setupRecyclerView(rView, savedInstanceState);

        return rootView;
    }

    private void setupRecyclerView(final RecyclerView rView, Bundle savedInstanceState) {
        // Builds the drag-to-reorder helper with teste as its handle view id. It is then
        // registered on the RecyclerView below as an item decoration, a touch listener and a
        // scroll listener.
        final ReorderTouchHelper reorderTouchHelper = new ReorderTouchHelper();
        reorderTouchHelper.setHandleViewId(R.id.teste);
        reorderTouchHelper.setFloatingAlpha(0.4f);
        reorderTouchHelper.setFloatingBackgroundColor(-2147483393);
        reorderTouchHelper.setAutoScrollSpeed(0.3f);
        reorderTouchHelper.setAutoScrollWindow(0.1f);
        reorderTouchHelper.setOnItemMoveListener(new ReorderTouchHelper.OnItemMoveListener() {
            @Override
            public void onItemMove(int fromPosition, int toPosition) {
                // Dropping a row back on its own slot changes nothing, so no write is made.
                if (fromPosition != toPosition) {
                    // Positions are written on the objects before the list is reordered, because
                    // the loops below index the list in its old order.
                    playlists.get(fromPosition).setPosition(toPosition);

                    // Shift the playlists between the two slots by one place
                    if (fromPosition < toPosition) {
                        // Example: moving from 1 to 3 gives the moved item position 3 and sets
                        // items 2 and 3 to positions 1 and 2. Moving from 3 to 1 instead sets
                        // items 1 and 2 to positions 2 and 3.
                        for (int i = fromPosition + 1; i <= toPosition; i++) {
                            playlists.get(i).setPosition(i - 1);
                        }
                    } else {
                        for (int i = fromPosition - 1; i >= toPosition; i--) {
                            playlists.get(i).setPosition(i + 1);
                        }
                    }

                    // The list itself is then reordered to match, so each index and stored
                    // position agree again.
                    Playlist playlist = playlists.remove(fromPosition);
                    playlists.add(toPosition, playlist);

                    // Saves every playlist in one transaction, not only those whose position
                    // changed.
                    SugarRecord.saveInTx(playlists);
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        });

        rView.addItemDecoration(reorderTouchHelper);
        rView.addOnItemTouchListener(reorderTouchHelper);
        rView.addOnScrollListener(reorderTouchHelper.getScrollListener());

        // A tap opens the tapped playlist's categories. A long press opens PlaylistBottomSheet
        // with this fragment and returns true to consume the event.
        ItemClickSupport.addTo(rView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                openCategories(position);
            }
        });

        ItemClickSupport.addTo(rView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View view) {
                PlaylistBottomSheet.show(getContext(), PlaylistActions.this, position);
                return true;
            }
        });

        // Only rows whose hidden column is 0 are shown, sorted by stored position, so the list
        // order matches what drag and delete saved.
        playlists = Select.from(Playlist.class).where(Condition.prop("hidden").eq(0)).orderBy("position ASC").list();
        playlistAdapter = new PlaylistAdapter(getFragmentActivity(), playlists, getFragmentActivity());
        rView.setAdapter(playlistAdapter);

        // Handles opening the app from a url directly
        Intent intent = getFragmentActivity().getIntent();
        // A view intent's action and data tell whether the app was opened from a link.
        String action = intent.getAction();
        Uri data = intent.getData();
        // Runs only on a fresh start; after re-creation savedInstanceState is non-null, so the
        // link is not offered again.
        if (Intent.ACTION_VIEW.equals(action) && savedInstanceState == null) {
            String url = data.toString().trim();
            if (url.toLowerCase().startsWith("http"))
                showNewListDialog(url);
            else if (url.toLowerCase().startsWith("playlistv://")) {
                url = url.replace("playlistv://", "http://lists.example/playlistv/");
                importPlaylistSafely(url);
            }
        }
    }

    public void confirmDelete(final int position) {
        // Does nothing if the adapter has no playlist at this position.
        if (playlistAdapter.getPlaylist(position) != null) {
            // An unnamed list is referred to by the this_list string in the message; a named one
            // appears in single quotes.
            String removedList = TextUtils.isEmpty(playlistAdapter.getPlaylist(position).getName()) ? this.activity.getString(R.string.this_list) : "'" + playlistAdapter.getPlaylist(position).getName() + "'";
            new AlertDialog.Builder(getFragmentActivity(), R.style.MyAlertDialogStyle)
                    .setTitle(R.string.delete_list)
                    .setMessage(this.activity.getString(R.string.sure_remove_list) + removedList + "?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Before the deletion, each later playlist moves up one slot. Deleting
                            // index 1 of 4 sets indices 2 and 3 to positions 1 and 2.
                            if (playlists.size() > position + 1) {
                                for (int i = position + 1; i <= playlists.size() - 1; i++) {
                                    playlistAdapter.getPlaylist(i).setPosition(i - 1);
                                }
                            }
                            // The id is read before delete, so the list's channels and categories
                            // can still be found and removed afterwards.
                            final long listId = playlistAdapter.getPlaylist(position).getId();
                            playlistAdapter.getPlaylist(position).delete();
                            playlists.remove(position);
                            playlistAdapter.notifyDataSetChanged();
                            // Saves the renumbered remaining playlists; the deleted one is already
                            // out of the list.
                            SugarRecord.saveInTx(playlists);

                            // Channel and Category rows whose list_iD matches the deleted playlist
                            // are removed on a background thread, so the dialog returns without
                            // waiting for them.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    Channel.deleteAll(Channel.class, "list_iD = ?", String.valueOf(listId));
                                    Category.deleteAll(Category.class, "list_iD = ?", String.valueOf(listId));
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.no, null).create().show();
        }
    }

    public void showEditDialog(final int position) {
        LayoutInflater inflater = LayoutInflater.from(getFragmentActivity());
        View view = inflater.inflate(R.layout.dialog_editlist, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getFragmentActivity(), R.style.MyAlertDialogStyle)
                .setTitle(getString(R.string.edit_list))
                .setView(view);
        final EditText url = (EditText) view.findViewById(R.id.url);
        final EditText name = (EditText) view.findViewById(R.id.listname);
        // Both fields start with the stored URL and name.
        url.setText(playlistAdapter.getPlaylist(position).getUrl());
        name.setText(playlistAdapter.getPlaylist(position).getName());

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Boolean shouldDismiss = false;
                // Trims both inputs and strips pipes and semicolons, the same characters that
                // separate fields and entries in the import format.
                String newUrl = url.getText().toString().trim().replace("|", "").replace(";", "");
                String newName = name.getText().toString().trim().replace("|", "").replace(";", "");
                if (newUrl.isEmpty() || newUrl.toLowerCase().startsWith("playlistv://"))
                    Toast.makeText(getFragmentActivity(), getString(R.string.invalid_url), Toast.LENGTH_SHORT).show();
                else {
                    if (!newUrl.toLowerCase().startsWith("http") && !newUrl.startsWith("/"))
                        newUrl = "http://" + newUrl;
                    if (newUrl.startsWith("/") && !new File(newUrl).exists())
                        Toast.makeText(getFragmentActivity(), R.string.file_not_found, Toast.LENGTH_SHORT).show();
                    else {
                        // Only a changed URL is checked for duplicates and written; an unchanged
                        // URL skips the lookup.
                        if (!newUrl.equals(playlistAdapter.getPlaylist(position).getUrl())) {
                            shouldDismiss = true;
                            // Stops before changing the row when a stored playlist already has this URL.
                            if (Playlist.count(Playlist.class, "url = ?", new String[]{newUrl}) > 0) {
                                Toast.makeText(getFragmentActivity(), R.string.list_already_exists, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            playlistAdapter.getPlaylist(position).setUrl(newUrl);
                        }
                        // An empty name keeps the old one rather than clearing it.
                        if (!newName.isEmpty()) {
                            playlistAdapter.getPlaylist(position).setName(newName);
                            shouldDismiss = true;
                        }
                        // Saving, refreshing and reopening the categories happen only when the URL
                        // changed or a non-empty name was typed, even if that name is the same as
                        // before.
                        if (shouldDismiss) {
                            playlistAdapter.getPlaylist(position).save();
                            playlistAdapter.notifyDataSetChanged();
                            openCategories(position);
                        }
                    }
                }
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.create().show();
    }

    /**
     * Shows the add dialog with the given url prefilled. Add passes whatever the field holds at
     * that moment to addPlaylist.
     */
    public void showNewListDialog(String url) {
        LayoutInflater inflater = LayoutInflater.from(getFragmentActivity());

        TextView title = new TextView(getFragmentActivity());
        title.setText(getString(R.string.new_list));
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);

        final View view = inflater.inflate(R.layout.dialog_newlist, null);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getFragmentActivity(), R.style.MyAlertDialogStyle)
                .setCustomTitle(title)
                .setView(view);

        final EditText urlField = (EditText) view.findViewById(R.id.url);
        urlField.setText(url);
        alertDialog.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                addPlaylist(urlField.getText().toString());
            }
        });

        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = alertDialog.create();

        // The view's listeners are set after create so they can reach the dialog and dismiss it.
        dialog.show();

        ImageView fileList = (ImageView) view.findViewById(R.id.fileList);
        TextView fbGroup = (TextView) view.findViewById(R.id.fbGroup);
        // The join_group text is underlined across its full length so it reads as a link.
        SpannableString content = new SpannableString(getString(R.string.join_group));
        content.setSpan(new UnderlineSpan(), 0, getString(R.string.join_group).length(), 0);
        fbGroup.setText(content);
        fbGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands a fixed group URL to whatever app handles ACTION_VIEW, then closes the
                // dialog.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://fb.com/groups/examplegroup")));
                dialog.dismiss();
            }
        });
        fileList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog and asks the host to open its file picker; the cast needs the
                // host to be MainActivity.
                dialog.dismiss();
                ((MainActivity) getFragmentActivity()).openFilePicker();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one openCategories uses.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Only a successful return from CategoryActivity updates anything. The playlist whose
            // id matches the id extra takes the channel count, logo and name that come back. This
            // method itself does not save them.
            for (Playlist playlist : playlists) {
                // getId is a Long, so equals compares values; a missing id extra is read as 0.
                if (playlist.getId().equals(data.getLongExtra("id", 0L))) {
                    playlist.setChannels(data.getIntExtra("channelCount", 0));
                    playlist.setLogo(data.getStringExtra("logo"));
                    playlist.setName(data.getStringExtra("name"));
                    if (playlistAdapter != null)
                        playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void openCategories(int position) {
        // Sends the URL and the id as a string. isFirstRun is true while the stored channel count
        // is still 0. Request code 1 links the result to onActivityResult.
        Intent intent = new Intent(getFragmentActivity(), CategoryActivity.class);
        intent.putExtra("url", this.playlists.get(position).getUrl());
        intent.putExtra("id", this.playlists.get(position).getId().toString());
        intent.putExtra("isFirstRun", this.playlists.get(position).getChannelsCount() == 0);
        startActivityForResult(intent, 1);
        // Called right after starting the activity so the slide-in animation replaces the default
        // transition.
        getFragmentActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
    }

    public void addPlaylist(String url) {
        // Cleans the input the same way as the edit dialog: trims it and strips pipes and
        // semicolons.
        url = url.trim().replace("|", "").replace(";", "");
        if (url.isEmpty())
            Toast.makeText(getFragmentActivity(), getString(R.string.invalid_url), Toast.LENGTH_SHORT).show();
        else {
            if (url.startsWith("http://") && url.toLowerCase().contains("playlistv://"))
                url = url.replace("http://", "");
            if (url.toLowerCase().startsWith("playlistv://")) {
                url = url.replace("playlistv://", "http://lists.example/playlistv/");
                importPlaylistSafely(url);
            } else {
                // Uses the same prefixing rule as editing, but a missing local file reports
                // list_not_found.
                if (!url.toLowerCase().startsWith("http") && !url.startsWith("/"))
                    url = "http://" + url;
                if (url.startsWith("/") && !new File(url).exists())
                    Toast.makeText(getFragmentActivity(), this.getString(R.string.list_not_found), Toast.LENGTH_SHORT).show();
                else {
                    // Refuses a URL already stored in any playlist row, hidden ones included,
                    // since this count has no hidden filter.
                    if (Playlist.count(Playlist.class, "url = ?", new String[]{url}) > 0)
                        Toast.makeText(getFragmentActivity(), R.string.list_already_exists, Toast.LENGTH_SHORT).show();
                    else {
                        // The list may still be null if this runs before the view was set up, so
                        // it is loaded with the same query as setupRecyclerView.
                        if (playlists == null)
                            playlists = Select.from(Playlist.class).where(Condition.prop("hidden").eq(0)).orderBy("position ASC").list();
                        // The new playlist goes at the end. With 3 shown playlists it gets
                        // position 3, which is also its index.
                        int pos = playlists.size();
                        Playlist playlist = new Playlist("", url, pos);
                        // Saved before being added, so it has an id when openCategories reads it.
                        playlist.save();
                        playlists.add(playlist);
                        if (playlistAdapter != null)
                            playlistAdapter.notifyDataSetChanged();
                        // Opens the new list right away, using its position as the list index.
                        openCategories(playlist.getPosition());
                    }
                }
            }
        }
    }

    /**
     * Any exception thrown while starting the download is printed, and the caller carries on.
     */
    private void importPlaylistSafely(final String url) {
        try {
            downloadAndImport(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the playlist's logo with Picasso. Only once a bitmap arrives does it broadcast the
     * launcher's install-shortcut intent; if the logo fails, nothing is created.
     */
    public void createShortcut(final int position) {
        Picasso.with(getFragmentActivity())
                .load(playlistAdapter.getPlaylist(position).getLogo())
                .into(new Target() {
                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                    }

                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Intent shortcutIntent = new Intent(getFragmentActivity(), CategoryActivity.class);
                        shortcutIntent.setAction(Intent.ACTION_MAIN);
                        // The explicit package and class name point at the same CategoryActivity
                        // that the constructor named.
                        shortcutIntent.setClassName("me.targa.iptvbr", "me.targa.iptvbr.activity.CategoryActivity");
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shortcutIntent.putExtra("url", playlistAdapter.getPlaylist(position).getUrl());
                        shortcutIntent.putExtra("id", playlistAdapter.getPlaylist(position).getId().toString());
                        // Carries the same url and id extras as openCategories, plus shortcut set
                        // to true and no isFirstRun.
                        shortcutIntent.putExtra("shortcut", true);
                        Intent addIntent = new Intent();
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, playlistAdapter.getPlaylist(position).getName());
                        // duplicate set to false asks the launcher not to add a second shortcut
                        // with the same name.
                        addIntent.putExtra("duplicate", false);
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
                        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                        getFragmentActivity().sendBroadcast(addIntent);
                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {
                    }
                });
    }

    /**
     * Downloads url to a file, reads it as UTF-8 text, decodes that text as Base64, and offers to
     * import the name and URL entries it holds.
     */
    private void downloadAndImport(final String url) {
        HttpUtil.downloadFile(url,
                new FileAsyncHttpResponseHandler(getFragmentActivity()) {
                    @Override
                    public void onProgress(long bytesWritten, long totalSize) {
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final File file) {
                        FileInputStream fis = null;
                        try {
                            fis = new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        InputStreamReader isr = null;
                        try {
                            assert fis != null;
                            isr = new InputStreamReader(fis, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        assert isr != null;
                        BufferedReader reader = new BufferedReader(isr);
                        StringBuilder stringBuilder = new StringBuilder();

                        String line;
                        try {
                            while ((line = reader.readLine()) != null) {
                                stringBuilder.append(line).append("\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Closing the reader also closes the wrapped file streams, whatever
                            // the outcome of reading.
                            IOUtils.closeQuietly(reader);
                        }

                        try {
                            // Base64 text of "name|url" entries separated by ';'
                            byte[] data = Base64.decode(stringBuilder.toString(), Base64.DEFAULT);
                            String text = new String(data, "UTF-8");

                            final String[] entries = text.split(";");
                            if (entries.length == 1 && !entries[0].contains("|"))
                                Toast.makeText(getFragmentActivity(), R.string.no_list_found, Toast.LENGTH_SHORT).show();
                            else
                                new AlertDialog.Builder(getFragmentActivity(), R.style.MyAlertDialogStyle)
                                        .setTitle(PlaylistActions.this.getString(R.string.import_lists))
                                        .setMessage(String.valueOf(entries.length) + PlaylistActions.this.getString(R.string.lists_found_import))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Counts only the playlists actually added, which
                                                // can be fewer than the entries offered.
                                                int imported = 0;
                                                for (String entry : entries) {
                                                    String[] listObject = entry.split("\\|");
                                                    // An entry needs exactly a name and a URL. URLs
                                                    // starting with a slash, which would be local paths,
                                                    // are skipped, as are URLs already in the database.
                                                    if (listObject.length == 2 && !listObject[1].startsWith("/")) {
                                                        if (Playlist.count(Playlist.class, "url = ?", new String[]{listObject[1]}) == 0) {
                                                            // Each new playlist takes the current list size as
                                                            // its position, so positions stay consecutive as
                                                            // entries are appended.
                                                            Playlist playlist = new Playlist(listObject[0], listObject[1], playlists.size());
                                                            playlists.add(playlist);
                                                            imported++;
                                                        }
                                                    }
                                                }
                                                // Saves existing and new playlists in one
                                                // transaction. imported counts only the new ones.
                                                SugarRecord.saveInTx(playlists);
                                                // Refreshes the list after the save, then reports
                                                // how many were imported.
                                                playlistAdapter.notifyDataSetChanged();
                                                Toast.makeText(getFragmentActivity(), String.valueOf(imported) + PlaylistActions.this.getString(R.string.lists_imported), Toast.LENGTH_SHORT).show();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null).show();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            // Not valid Base64, such as an error page.
                            Toast.makeText(getFragmentActivity(), R.string.no_list_found, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                        // On failure the cause is printed and a generic error toast is shown;
                        // nothing is imported.
                        error.printStackTrace();
                        Toast.makeText(getFragmentActivity(), R.string.error, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
