/*
 * Shows the categories of one stored playlist in a list under a collapsing header, and opens
 * sub-category screens or the channel screen when a row is tapped. onCreate finds the playlist id,
 * either from an extra or by matching the url against stored playlists, and binds the views. It
 * then loads sub-categories straight from the database or calls refreshCategories.
 * refreshCategories shows the cached rows at once and, when forced or due, reads a local file or
 * downloads the list and passes its text to PlaylistParseTask. Every path ends in
 * onCategoriesLoaded, which fills the adapter and header and loads the cover, whose palette sets
 * the colors and builds the info dialog. The shared flags idle, cancelled, isFirstRun and
 * isShortcut steer the progress display and back navigation.
 */
package me.targa.iptvbr.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.squareup.picasso.Picasso;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import cz.msebera.android.httpclient.Header;

import org.apache.commons.io.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.targa.iptvbr.R;
import me.targa.iptvbr.adapter.CategoryAdapter;
import me.targa.iptvbr.model.Category;
import me.targa.iptvbr.model.Playlist;
import me.targa.iptvbr.utils.CategoryCallback;
import me.targa.iptvbr.utils.HeaderView;
import me.targa.iptvbr.utils.ChecksumUtils;
import me.targa.iptvbr.utils.HttpUtil;
import me.targa.iptvbr.utils.ItemClickSupport;
import me.targa.iptvbr.utils.NetworkUtils;
import me.targa.iptvbr.utils.PaletteUtil;
import me.targa.iptvbr.utils.PlayerUtil;
import me.targa.iptvbr.utils.PlaylistParseTask;

public class CategoryActivity extends AppCompatActivity implements
        AppBarLayout.OnOffsetChangedListener, SearchView.OnQueryTextListener, CategoryCallback {

    @Bind(R.id.progressText)
    TextView progressText;
    @Bind(R.id.progress_wheel)
    ProgressWheel progressWheel;
    @Bind(R.id.list)
    RecyclerView recyclerView;
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    @Bind(R.id.collapsing_toolbar)
    CollapsingToolbarLayout collapse;
    @Bind(R.id.expandedImage)
    ImageView expandedImage;
    @Bind(R.id.toolbar_header_view)
    HeaderView toolbarHeaderView;
    @Bind(R.id.float_header_view)
    HeaderView floatHeaderView;
    /**
     * The playlist id in string form; it is matched against the list_iD column in queries and
     * parsed to Long or Integer where a number is needed.
     */
    private String playlistId;
    private CategoryAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private Playlist playlist;
    private SharedPreferences prefs;
    /**
     * Picks the progress style: true uses the full-screen progress layout that hides the list,
     * false uses the swipe-refresh spinner.
     */
    private Boolean isFirstRun;
    private Boolean isSubCategory;
    private Integer color;
    private Integer darkColor;
    private String categoryImage;
    private List<Category> categories;
    private String categoryName;
    private PlaylistParseTask loadTask = null;
    private String url;
    /**
     * Set to true when the user leaves or aborts; a download that completes afterwards is then
     * ignored in onSuccess.
     */
    private Boolean cancelled;
    private Boolean searchVisible = false;
    /**
     * Becomes true only after applyPalette has built infoDialog; onPrepareOptionsMenu uses it to
     * show the info item.
     */
    private Boolean infoAvailable = false;
    private MaterialStyledDialog infoDialog;
    private boolean toolbarVisible = false;
    /**
     * Time of the last back press in shortcut mode; a second press within 2000 ms of it exits the
     * whole task.
     */
    private long lastBackPress;
    /**
     * showLoading sets this to true and showContent sets it to false. Refresh requests from the
     * swipe gesture and the drawer act only when it is false, and a back press on first run asks
     * for confirmation while it is true.
     */
    private boolean idle = true;
    private boolean isShortcut = false;
    /**
     * Holds "original", "a2z" or "z2a", read from the prefOrderByCategory preference and used by
     * buildCategoryQuery and the order menu items.
     */
    private String orderBy = "original";
    /**
     * Assigned only in shortcut mode, where the layout has a drawer.
     */
    DrawerLayout drawerLayout;

    /**
     * The steps run in a fixed order. The url lookup must come before the layout choice, because a
     * match adds the shortcut extra. The views must be bound before any of them is used, and the
     * playlist must be loaded before refreshCategories reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cancelled = false;
        Intent i = getIntent();

        url = i.getStringExtra("url");
        if (!i.hasExtra("id") && url != null && !url.isEmpty()) {
            if (!url.startsWith("http"))
                url = "http://" + url;

            List<Playlist> p = Playlist.find(Playlist.class, "url = ?", url);
            if (p.size() > 0) {
                i.putExtra("id", String.valueOf(p.get(0).getId()));
                i.putExtra("shortcut", true);
            }
        }

        // The result is not used here; if an error dialog appears and is cancelled, the activity
        // finishes.
        checkPlayServices();
        // The shortcut layout includes the navigation drawer used below; the normal layout does
        // not.
        if (i.hasExtra("shortcut")) {
            setContentView(R.layout.activity_category_shortcut);
            isShortcut = true;
        } else {
            setContentView(R.layout.activity_category);
        }
        // Binding has to follow setContentView, because the views come from whichever layout was
        // just chosen.
        ButterKnife.bind(this);

        if (!i.hasExtra("id") || i.getStringExtra("id").isEmpty()) {
            finish();
            return;
        }

        playlistId = i.getStringExtra("id");
        if (playlistId == null) {
            finish();
            return;
        }

        // isSubCategory and category_name are set by the row-click handler below when it opens a
        // sub-category; the name then serves as the parent_category filter.
        isSubCategory = i.getBooleanExtra("isSubCategory", false);
        isFirstRun = i.getBooleanExtra("isFirstRun", false);
        categoryName = i.getStringExtra("category_name");
        categoryImage = i.getStringExtra("categoryImage");

        // The header starts collapsed, with the toolbar header view showing "loading".
        // onCategoriesLoaded expands it only when the playlist has a name, logo and author.
        appBarLayout.setExpanded(false);
        toolbarHeaderView.setVisibility(View.VISIBLE);

        collapse.setTitle(" ");
        appBarLayout.addOnOffsetChangedListener(this);

        // The colors are forwarded from a parent screen. darkColor falls back to 0 when the
        // colorEscuro extra is missing.
        if (i.hasExtra("color")) {
            color = i.getIntExtra("color", 0);
            progressWheel.setBarColor(color);

            darkColor = i.getIntExtra("colorEscuro", 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(darkColor);
            }
            collapse.setContentScrim(new ColorDrawable(color));
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null)
                ab.setDisplayHomeAsUpEnabled(true);
            // In shortcut mode there is no parent screen, so the navigation icon opens the drawer
            // instead of going up.
            if (isShortcut) {
                toolbar.setNavigationIcon(R.mipmap.ic_menu);
                drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                });
            }
            toolbar.setSubtitleTextAppearance(getApplicationContext(), R.style.SubtitleStyle);
            toolbarHeaderView.setTitles(getString(R.string.loading), getString(R.string.loading));
            floatHeaderView.setTitles(getString(R.string.loading), getString(R.string.loading));
        }

        // The adapter starts with an empty list; onCategoriesLoaded later hands it the real rows
        // through updateCategories.
        categories = new ArrayList<>();
        adapter = new CategoryAdapter(this, categories);

        RecyclerView.ItemDecoration itemDecoration = new HorizontalDividerItemDecoration.Builder(this).build();
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Nested scrolling stays off until onCategoriesLoaded turns it on, which happens only for
        // playlists that have a name, logo and author.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        if (isShortcut) {
            NavigationView navigationView = (NavigationView) drawerLayout.findViewById(R.id.navigation_view);
            // Drawer actions: settings opens the preferences screen; about works only once
            // infoDialog exists; refresh forces a reload only when idle is false.
            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case R.id.nav_settings:
                            Intent intent = new Intent(getApplicationContext(), preferencesActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
                            break;
                        case R.id.nav_about:
                            if (infoDialog != null)
                                infoDialog.show();
                            break;
                        case R.id.nav_refresh:
                            if (!idle)
                                refreshCategories(true);
                            break;
                    }
                    drawerLayout.closeDrawers();
                    return true;
                }
            });
        }

        // A row whose subcategory flag is true opens another CategoryActivity for that category,
        // carrying the playlist url, id and colors. Any other row, including a null flag, opens
        // ChannelActivity for the row's list id.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                if (adapter.getCategory(position).getHasSubcategory() != null && adapter.getCategory(position).getHasSubcategory()) {
                    Intent intent = new Intent(getApplicationContext(), CategoryActivity.class);

                    intent.putExtra("url", playlist.getUrl());
                    intent.putExtra("id", playlist.getId().toString());
                    intent.putExtra("isSubCategory", true);
                    intent.putExtra("category_name", adapter.getCategory(position).getName());
                    intent.putExtra("categoryImage", adapter.getCategory(position).getLogo());
                    if (color != null) {
                        intent.putExtra("color", color);
                        intent.putExtra("colorEscuro", darkColor);
                    }

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
                } else {
                    Intent intent = new Intent(getApplicationContext(), ChannelActivity.class);
                    intent.putExtra("id", adapter.getCategory(position).getListID());
                    // Inside a sub-category the parent's name is sent as category and the tapped
                    // row's name as subcategory; at top level the tapped name is the category.
                    if (isSubCategory) {
                        intent.putExtra("category", categoryName);
                        intent.putExtra("subcategory", adapter.getCategory(position).getName());
                    } else {
                        intent.putExtra("category", adapter.getCategory(position).getName());
                    }
                    if (color != null) {
                        intent.putExtra("color", color);
                        intent.putExtra("colorEscuro", darkColor);
                    }
                    // An empty playlist name falls back to the generic list label.
                    intent.putExtra("list", !TextUtils.isEmpty(playlist.getName()) ? playlist.getName() : getString(R.string.list));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
                }
            }
        });

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!idle)
                    refreshCategories(true);
            }
        });

        // Pull-to-refresh stays enabled only when prefRefresh is "0" (manual refresh); with the
        // default "24" or any other value it is disabled.
        if (!prefs.getString("prefRefresh", "24").equals("0"))
            swipeRefresh.setEnabled(false);

        orderBy = prefs.getString("prefOrderByCategory", "original");
        playlist = Playlist.findById(Playlist.class, Long.valueOf(playlistId));

        // Sub-categories are read only from the database and are never refreshed, so
        // pull-to-refresh is turned off for them.
        if (isSubCategory) {
            swipeRefresh.setEnabled(false);
            loadFromDatabase(categoryName);
        } else {
            refreshCategories(false);
        }
    }

    /**
     * Selects the categories of this playlist under the given parent, or the top-level ones
     * (parent_category IS NULL) when parent is null. It then maps orderBy to a sort: "original"
     * sorts by id ascending, "a2z" and "z2a" sort by name ignoring case. An unrecognised orderBy
     * keeps -1 and so also sorts by id.
     */
    private Select<Category> buildCategoryQuery(String parent) {
        Select<Category> query = Select.from(Category.class);

        if (parent != null)
            query.where(Condition.prop("list_iD").eq(playlistId), Condition.prop("parent_category").eq(parent));
        else
            query.where(Condition.prop("list_iD").eq(playlistId), Condition.prop("parent_category").isNull());

        int sortOrder = -1;
        switch (orderBy) {
            case "original":
                sortOrder = -1;
                break;
            case "a2z":
                sortOrder = 0;
                break;
            case "z2a":
                sortOrder = 1;
                break;
        }
        switch (sortOrder) {
            case -1:
                query.orderBy("id ASC");
                break;
            case 0:
                query.orderBy("name COLLATE NOCASE ASC");
                break;
            case 1:
                query.orderBy("name COLLATE NOCASE DESC");
                break;
        }
        return query;
    }

    /**
     * Returns true only when Play Services are available. Otherwise it shows the library's error
     * dialog, if one exists, and finishes the activity when that dialog is cancelled.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode, 0, null);
            if (dialog == null)
                return false;
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    finish();
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * First shows the cached top-level rows with forced=true, so an empty cache does not close the
     * screen yet. Then, if forced or isRefreshDue allows, it reloads: a url starting with "/" is
     * read as a local file, anything else is downloaded when online. When offline the cache is
     * shown again with forced=false, so an empty cache ends the screen with a toast.
     */
    private void refreshCategories(final boolean force) {
        assert playlist != null;
        onCategoriesLoaded(buildCategoryQuery(null).list(), true);
        if (force || isRefreshDue(playlist.getChannelsCount())) {
            // A back press on the root screen cancels without leaving, so a new load takes results again.
            cancelled = false;
            toolbarHeaderView.setTitles(getString(R.string.loading), getString(R.string.loading));
            floatHeaderView.setTitles(getString(R.string.loading), getString(R.string.loading));
            if (url.startsWith("/")) {
                showLoading();
                loadFromFile();

            } else {
                if (NetworkUtils.isOnline(this)) {
                    // Any exception thrown while starting the download is shown as a toast with
                    // its message.
                    try {
                        showLoading();
                        downloadPlaylist(url, playlistId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.no_internet, Toast.LENGTH_SHORT).show();
                    onCategoriesLoaded(buildCategoryQuery(null).list(), false);
                }
            }
        }
    }

    /**
     * forced=false, so a sub-category with no stored rows closes the screen.
     */
    private void loadFromDatabase(String category) {
        onCategoriesLoaded(buildCategoryQuery(category).list(), false);
    }

    /**
     * Reads the whole file, line by line, into one string with "\n" endings. It then starts
     * PlaylistParseTask with that text, the playlist id and the file's checksum. Unlike the
     * download path, no checksum comparison happens here, so the file is always parsed. A missing
     * file or a read error only shows a toast.
     */
    protected void loadFromFile() {
        File file = new File(url);
        try (FileInputStream is = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(is, "UTF-8");
             BufferedReader reader = new BufferedReader(isr)) {
            String line;

            StringBuilder builder = new StringBuilder();

            progressText.setText(R.string.downloading);

            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            loadTask = new PlaylistParseTask(this, progressText, ChecksumUtils.calculate(file));
            loadTask.execute(builder.toString(), playlistId);

        } catch (FileNotFoundException ex) {
            Toast.makeText(getApplicationContext(), R.string.list_not_found, Toast.LENGTH_SHORT).show();
        } catch (IOException ex) {
            Toast.makeText(getApplicationContext(), R.string.error_opening_file, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks the load as finished. On first run it swaps the full-screen progress views for the
     * list; otherwise it just stops the swipe spinner.
     */
    private void showContent() {
        idle = false;
        if (isFirstRun) {
            progressWheel.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            RelativeLayout progress = (RelativeLayout) findViewById(R.id.progressLayout);
            assert progress != null;
            progress.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else
            swipeRefresh.setRefreshing(false);
    }

    /**
     * Marks a load as running. On first run it collapses the header and shows the full-screen
     * progress layout in place of the list; otherwise it starts the swipe spinner.
     */
    private void showLoading() {
        idle = true;
        if (isFirstRun) {
            appBarLayout.setExpanded(false);
            toolbarHeaderView.setVisibility(View.VISIBLE);
            progressWheel.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            RelativeLayout progress = (RelativeLayout) findViewById(R.id.progressLayout);
            assert progress != null;
            progress.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            if (!swipeRefresh.isRefreshing()) {
                // setRefreshing is posted to the view's message queue instead of being called
                // directly; the isRefreshing check avoids posting when the spinner is already
                // showing.
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
            }
        }
    }

    /**
     * The search item stays hidden until onCategoriesLoaded sets searchVisible. Its query changes
     * come back to onQueryTextChange, which filters the adapter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_category, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(searchVisible);

        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            MenuItemCompat.setShowAsAction(searchMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * Runs again after each invalidateOptionsMenu call, so this is where the flags take effect.
     * The info item appears only once infoAvailable is true, and never in shortcut mode, where the
     * drawer's about entry is used instead. The default branch covers "original" and any unknown
     * value.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_search).setVisible(searchVisible);
        if (infoAvailable && !isShortcut)
            menu.findItem(R.id.action_info).setVisible(infoAvailable);

        switch (orderBy) {
            default:
                menu.findItem(R.id.order_original).setChecked(true);
                break;
            case "a2z":
                menu.findItem(R.id.order_az).setChecked(true);
                break;
            case "z2a":
                menu.findItem(R.id.order_za).setChecked(true);
                break;
        }

        return true;
    }

    /**
     * Does nothing when the item is already checked. Otherwise it stores the order with commit,
     * which writes synchronously, and reloads. A sub-category reloads from the database; the top
     * level goes through refreshCategories(false), which may also start a refresh if one is due.
     */
    private void setOrder(String order, MenuItem item) {
        if (!item.isChecked()) {
            item.setChecked(true);
            orderBy = order;
            SharedPreferences.Editor e = prefs.edit();
            e.putString("prefOrderByCategory", order);
            e.commit();
            if (isSubCategory)
                loadFromDatabase(categoryName);
            else
                refreshCategories(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                return true;
            case R.id.order_original:
                if (!item.isChecked())
                    setOrder("original", item);
                return true;
            case R.id.order_az:
                setOrder("a2z", item);
                return true;
            case R.id.order_za:
                setOrder("z2a", item);
                return true;
            case R.id.action_info:
                if (infoDialog != null)
                    infoDialog.show();
                break;

            // Cancels any pending HTTP request and parse task, then returns the playlist's id,
            // channel count, logo and name to the caller with RESULT_OK, or RESULT_CANCELED when
            // no playlist is loaded.
            case android.R.id.home:
                cancelled = true;
                Intent i = new Intent();
                HttpUtil.cancelRequests(CategoryActivity.this);
                if (loadTask != null)
                    loadTask.cancel(true);
                if (playlist != null) {
                    i.putExtra("id", playlist.getId());
                    i.putExtra("channelCount", playlist.getChannelsCount());
                    i.putExtra("logo", playlist.getLogo());
                    i.putExtra("name", playlist.getName());
                    setResult(RESULT_OK, i);
                } else {
                    setResult(RESULT_CANCELED, i);
                }
                finish();
                overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads the playlist and either keeps the stored data, when the checksum matches, or
     * parses the new text.
     */
    private void downloadPlaylist(final String url, final String id) {
        HttpUtil.downloadFile(url, new FileAsyncHttpResponseHandler(this) {
            @Override
            public void onProgress(long bytesWritten, long total) {
                // When bytesWritten exceeds total (for example when total is unknown and reported
                // as negative), progress is shown in kilobytes: 2048 bytes gives "2kb". Otherwise
                // it is shown as a rounded percentage: 512 of 1024 gives 0.5 + 50.0, which
                // truncates to 50%.
                if (bytesWritten > total) {
                    progressText.setText(getString(R.string.downloading) + bytesWritten / 1024L + "kb");
                } else {
                    progressText.setText(getString(R.string.downloading) + String.valueOf((int) (0.5D + (double) bytesWritten / total * 100.0D)) + "%");
                }
                super.onProgress(bytesWritten, total);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // A download that finishes after the user cancelled is dropped. If the stored
                // checksum matches the file, nothing is parsed again; otherwise the text goes to
                // PlaylistParseTask with the new checksum, and its results arrive through
                // onCategoriesLoaded.
                if (!cancelled)
                    if (playlist.getChecksum() != null && ChecksumUtils.verify(playlist.getChecksum(), file)) {
                        // list is unchanged: only refresh the header if categories are already shown
                        if (categories != null && categories.size() != 0) {
                            showContent();
                            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(playlist.updated, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
                            toolbarHeaderView.setTitles(!TextUtils.isEmpty(playlist.getName()) ? Html.fromHtml(playlist.getName()).toString() : getString(R.string.list), getString(R.string.updated) + timeAgo);
                            floatHeaderView.setTitles(!TextUtils.isEmpty(playlist.getName()) ? Html.fromHtml(playlist.getName()).toString() : getString(R.string.list), getString(R.string.updated) + timeAgo);

                            // The update time is renewed even though the content is unchanged, so
                            // isRefreshDue counts from this check. The subtitle above still shows
                            // the time before this update.
                            playlist.setUpdated(System.currentTimeMillis());
                            playlist.save();
                        } else {
                            // Nothing is on screen yet, so the cache is loaded with forced=false;
                            // an empty cache then closes the screen.
                            onCategoriesLoaded(buildCategoryQuery(null).list(), false);
                        }
                    } else {
                        progressText.setText(R.string.loading);
                        loadTask = new PlaylistParseTask(CategoryActivity.this, progressText, ChecksumUtils.calculate(file));
                        FileInputStream stream = null;
                        try {
                            stream = new FileInputStream(file);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        try {
                            loadTask.execute(IOUtils.toString(stream, Charset.forName("UTF-8")), id);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(stream);
                        }
                    }
            }

            // A failed download shows a toast and falls back to the cached rows; with forced=false
            // an empty cache closes the screen.
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, File file) {
                Toast.makeText(getBaseContext(), R.string.error_loading_list, Toast.LENGTH_SHORT).show();
                onCategoriesLoaded(buildCategoryQuery(null).list(), false);
            }
        });
    }

    /**
     * Called by the refresh paths here and, through CategoryCallback, by the parse task. An empty
     * list with forced false shows a toast and finishes. Otherwise the playlist is re-read from
     * the database, since parsing may have changed it. The header, cover and rows are then set up,
     * and search is enabled.
     */
    @Override
    public void onCategoriesLoaded(List<Category> categories, Boolean forced) {
        showContent();
        if (categories.size() == 0 && !forced) {
            Toast.makeText(getBaseContext(), R.string.no_channels_found, Toast.LENGTH_SHORT).show();
            finish();
            overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
        } else {
            playlist = Playlist.findById(Playlist.class, Long.valueOf(playlistId));

            assert playlist != null;
            // The expanded header with a cover image is used only when the playlist has a name,
            // logo and author; otherwise the toolbar gets a solid dark background.
            if (playlist.getName() != null && playlist.getLogo() != null && playlist.getInfo_author() != null) {

                recyclerView.setNestedScrollingEnabled(true);

                invalidateOptionsMenu();

                // A sub-category shows the logo passed in by its parent screen; the top level
                // shows the playlist cover.
                String image = isSubCategory ? categoryImage : playlist.getCover();
                try {
                    // The loaded image goes into expandedImage. On success its bitmap is handed to
                    // applyPalette for colors and the info dialog; a failed load is ignored.
                    Picasso.with(CategoryActivity.this)
                            .load(PlayerUtil.firstString(image, "800", "&t=fit"))
                            .into(expandedImage, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    Bitmap icon = ((BitmapDrawable) expandedImage.getDrawable()).getBitmap();
                                    applyPalette(icon);
                                }

                                @Override
                                public void onError() {

                                }
                            });
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                    System.gc();
                }
                appBarLayout.setExpanded(true);
                toolbarHeaderView.setVisibility(View.GONE);
                toolbar.setBackgroundColor(Color.TRANSPARENT);

            } else {
                toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            }


            // The top level gets a synthetic "all channels" row at position 0. It carries the
            // playlist's channel count, list id and logo and has no subcategory flag, so tapping
            // it opens ChannelActivity for the whole list. This modifies the list that was passed
            // in.
            if (!isSubCategory) {
                Category allChannels = new Category();
                allChannels.setChannelcount(playlist.getChannelsCount());
                allChannels.setName(getString(R.string.all_channels));
                allChannels.setListID(Integer.valueOf(playlistId));
                allChannels.setLogo(playlist.getLogo());

                categories.add(0, allChannels);

            }
            this.categories = categories;
            adapter.updateCategories(this.categories);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

            // The subtitle reads "updated" followed by a relative time since playlist.updated,
            // rounded to minutes.
            CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(playlist.updated, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
            if (isSubCategory) {
                toolbarHeaderView.setTitles(Html.fromHtml(categoryName).toString(), getString(R.string.updated) + timeAgo);
                floatHeaderView.setTitles(Html.fromHtml(categoryName).toString(), getString(R.string.updated) + timeAgo);
            } else {
                toolbarHeaderView.setTitles(!TextUtils.isEmpty(playlist.getName()) ? Html.fromHtml(playlist.getName()).toString() : getString(R.string.list), getString(R.string.updated) + timeAgo);
                floatHeaderView.setTitles(!TextUtils.isEmpty(playlist.getName()) ? Html.fromHtml(playlist.getName()).toString() : getString(R.string.list), getString(R.string.updated) + timeAgo);
            }
            searchVisible = true;
            invalidateOptionsMenu();
        }
    }

    /**
     * Used only at the top level. It generates a palette asynchronously from the cover and takes
     * its most populous swatch. That swatch's three components become darkColor; the third
     * component is then raised as 0.8·v + 0.2 (0.5 becomes 0.6) to give color. These colors drive
     * the scrim, progress bar and status bar. It then builds infoDialog and flags it as available.
     */
    private void applyPalette(Bitmap bitmap) {
        if (!isSubCategory) {
            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette p) {
                    Palette.Swatch swatch = PaletteUtil.findMostPopulous(p.getSwatches());
                    if (swatch != null) {
                        float[] hsl = swatch.getHsl();
                        darkColor = Color.HSVToColor(hsl);
                        hsl[2] = (hsl[2] * 0.8f) + 0.2f;
                        color = Color.HSVToColor(hsl);
                        collapse.setContentScrim(new ColorDrawable(color));
                        progressWheel.setBarColor(color);
                    }

                    if (darkColor != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        getWindow().setStatusBarColor(darkColor);
                    }

                    // The dialog text joins author, phone and description, skipping any that are
                    // null or empty; the header image is the cover bitmap.
                    BitmapDrawable b = new BitmapDrawable(getResources(), bitmap);
                    String bundle = "";
                    if (playlist.getInfo_author() != null && !playlist.getInfo_author().isEmpty())
                        bundle += "Author: " + playlist.getInfo_author() + "\n";
                    if (playlist.getInfo_phone() != null && !playlist.getInfo_phone().isEmpty())
                        bundle += "Phone: " + playlist.getInfo_phone() + "\n\n";
                    if (playlist.getInfo_description() != null && !playlist.getInfo_description().isEmpty())
                        bundle += playlist.getInfo_description();

                    infoDialog = new MaterialStyledDialog(CategoryActivity.this)
                            .setHeaderDrawable(b)
                            .setTitle(playlist.getName())
                            .setDescription(bundle)
                            .setCancelable(true)
                            .setNegative(getString(R.string.close), new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    dialog.dismiss();
                                }
                            });

                    if (playlist.getInfo_site() != null && !playlist.getInfo_site().isEmpty()) {
                        infoDialog.setPositive(getString(R.string.site),
                                new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        try {
                                            String url = playlist.getInfo_site();
                                            if (!url.startsWith("http://") && !url.startsWith("https://"))
                                                url = "http://" + url;

                                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            startActivity(i);
                                        } catch (Exception ex) {
                                            // the site could not be opened; nothing else to do
                                        }
                                    }
                                });
                    }
                    infoDialog.build();

                    // In shortcut mode the drawer header gets the derived color and then the cover
                    // drawable; the drawable is set last, so it becomes the header's background.
                    if (isShortcut) {
                        NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
                        assert navigationView != null;
                        LinearLayout headerImage = (LinearLayout) navigationView.getHeaderView(0).findViewById(R.id.headerimage);
                        if (color != null)
                            headerImage.setBackgroundColor(color);
                        headerImage.setBackgroundDrawable(b);
                    }

                    // Refreshing the menu lets onPrepareOptionsMenu show the info item now that
                    // the dialog exists.
                    infoAvailable = true;
                    invalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * Callback from the parse path when loading is cancelled; it simply closes the screen with the
     * exit animation.
     */
    @Override
    public void onLoadCancelled() {
        finish();
        overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
    }

    /**
     * Asks before abandoning a first-run load. "Yes" cancels the HTTP request and the parse task,
     * then returns RESULT_CANCELED and finishes; "No" only dismisses the dialog.
     */
    private void confirmAbortLoading() {
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle(R.string.abort_loading)
                .setMessage(R.string.abort_list_loading)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                        HttpUtil.cancelRequests(CategoryActivity.this);
                        if (loadTask != null)
                            loadTask.cancel(true);
                        final Intent i = new Intent();
                        setResult(RESULT_CANCELED, i);
                        finish();
                        overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();

    }

    /**
     * While a first-run load is in progress (idle true), back asks for confirmation. Otherwise it
     * cancels pending work. In shortcut mode a second press within 2000 ms closes every activity
     * in the task, and the first press only shows a toast. Elsewhere it returns the playlist data
     * as the home button does.
     */
    @Override
    public void onBackPressed() {
        if (idle && isFirstRun) {
            confirmAbortLoading();

        } else {
            cancelled = true;
            HttpUtil.cancelRequests(CategoryActivity.this);
            if (loadTask != null)
                loadTask.cancel(true);
            if (isShortcut) {
                if (lastBackPress + 2000 > System.currentTimeMillis()) {
                    ActivityCompat.finishAffinity(this);
                } else {
                    Toast.makeText(getBaseContext(), R.string.again_exit, Toast.LENGTH_SHORT).show();
                    lastBackPress = System.currentTimeMillis();
                }
            } else {
                Intent i = new Intent();
                if (playlist != null) {
                    i.putExtra("id", playlist.getId());
                    i.putExtra("channelCount", playlist.getChannelsCount());
                    i.putExtra("logo", playlist.getLogo());
                    i.putExtra("name", playlist.getName());
                    setResult(RESULT_OK, i);
                } else {
                    setResult(RESULT_CANCELED, i);
                }


                super.onBackPressed();
                overridePendingTransition(R.anim.fade_forward, R.anim.slide_out_right);

            }
        }
    }

    /**
     * With prefRefresh "all" a refresh is always due. Otherwise the value is read as hours: 0
     * means manual, so a refresh is due only when there are no channels, and -1 means always due.
     * Any other value is due when the whole hours since the last update strictly exceed it: with
     * 24, a list updated 25 h ago is due, one updated exactly 24 h ago is not. A playlist with 0
     * channels is always due.
     */
    private Boolean isRefreshDue(int channels) {
        Boolean due;

        if (prefs.getString("prefRefresh", "24").equals("all")) {
            due = true;
        } else {
            int prefRefreshTime = Integer.valueOf(prefs.getString("prefRefresh", "24"));
            if (prefRefreshTime == 0 && channels != 0) {
                due = false;
            } else {
                long diff = System.currentTimeMillis() - playlist.getUpdated();
                long diffHours = TimeUnit.MILLISECONDS.toHours(diff);

                due = channels == 0 || prefRefreshTime == -1 || prefRefreshTime < diffHours;
            }
        }
        return due;
    }

    /**
     * Returning false leaves submission to the SearchView's default handling; filtering already
     * happens on every change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Filters the adapter on every keystroke; returning true marks the change as handled.
     */
    @Override
    public boolean onQueryTextChange(String query) {
        adapter.getFilter().filter(query);
        return true;
    }

    /**
     * Computes how far the app bar has collapsed, from 0 to 1. At exactly 1 the toolbar header
     * view is shown; below 1 it is hidden. toolbarVisible flips at each crossing, so visibility is
     * set once per transition and not on every scroll step.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        int maxScroll = appBarLayout.getTotalScrollRange();
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        if (percentage == 1f && toolbarVisible) {
            toolbarHeaderView.setVisibility(View.VISIBLE);
            toolbarVisible = !toolbarVisible;
        } else if (percentage < 1f && !toolbarVisible) {
            toolbarHeaderView.setVisibility(View.GONE);
            toolbarVisible = !toolbarVisible;
        }
    }
}
