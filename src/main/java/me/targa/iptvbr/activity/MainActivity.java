package me.targa.iptvbr.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.kobakei.ratethisapp.RateThisApp;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.Base64;
import com.loopj.android.http.RequestParams;
import com.orm.query.Select;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;

import me.targa.iptvbr.R;
import me.targa.iptvbr.adapter.MainPagerAdapter;
import me.targa.iptvbr.fragment.PlaylistActions;
import me.targa.iptvbr.model.Playlist;
import me.targa.iptvbr.utils.AppStartupChecker;
import me.targa.iptvbr.utils.HttpUtil;
import me.targa.iptvbr.utils.ScrollAwareFABBehavior;

public class MainActivity extends AppCompatActivity {
    /**
     * The bound fields are package-private because the generated binder assigns them directly.
     * They stay null until ButterKnife.bind runs in onCreate.
     */
    @Bind(R.id.drawer_layout)
    DrawerLayout drawerLayout;

    @Bind(R.id.tabLayout)
    TabLayout tabLayout;

    @Bind(R.id.tabspager)
    ViewPager viewPager;

    @Bind(R.id.fab)
    FloatingActionButton myFab;

    /**
     * Time in milliseconds of the last back press that did not exit. It starts at 0, so the first
     * press always shows the hint.
     */
    private long lastBackPressTime;
    /**
     * Set at the end of onCreate; showShareDialog relies on it being set.
     */
    private ClipboardManager clipboardManager;
    /**
     * Kept so that onActivityResult can call notifyDataSetChanged after a successful result.
     */
    private MainPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        OnAppLoadedMessage();
        super.onCreate(savedInstanceState);

        // The return value is ignored, so setup continues even when the services are missing. The
        // activity finishes only if the error dialog is cancelled.
        checkGooglePlayServices();

        setContentView(R.layout.activity_main);

        // Paired with unregisterReceiver in onDestroy. Only intents with this action are delivered
        // to urlReceiver.
        registerReceiver(urlReceiver, new IntentFilter("ADD_PLAYLIST"));
        new AppStartupChecker(this).check();
        // Must run before myFab, viewPager, tabLayout or drawerLayout are used, including inside
        // setupToolbarAndTabs; otherwise those fields are still null.
        ButterKnife.bind(this);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fetches the fragment for position 0 from the adapter and assumes it implements
                // PlaylistActions.
                PlaylistActions page = (PlaylistActions) ((FragmentStatePagerAdapter) viewPager.getAdapter()).instantiateItem(viewPager, 0);
                if(page != null)
                    page.showNewListDialog("");
            }
        });

        setupToolbarAndTabs();

        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    /**
     * Returns true only when Play Services report SUCCESS. Otherwise it shows the library's error
     * dialog, whose cancellation finishes this activity, and returns false. If no dialog exists
     * for the result code, it returns false without showing anything.
     */
    private boolean checkGooglePlayServices(){
        boolean isPlayServiceAvailable = true;
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            Dialog errorDialog = googleApiAvailability.getErrorDialog(this, resultCode, 0, null);
            if (errorDialog == null)
                return false;
            errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    finish();
                }
            });
            errorDialog.show();
            isPlayServiceAvailable = false;
        }

        return isPlayServiceAvailable;
    }

    @Override
    protected void onStart() {
        super.onStart();
        RateThisApp.onStart(this);
        RateThisApp.showRateDialogIfNeeded(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception here is swallowed, for example when the receiver is no longer registered.
        try {
            unregisterReceiver(urlReceiver);
        } catch (Exception ignored) {}
    }


    // Shows a one-time message on the first launch
    private void OnAppLoadedMessage() {
        // "Lib" defaults to true when it is absent, so only the first run shows the toast. The
        // flag is committed as false before the toast is shown, so later launches skip it.
        if(getSharedPreferences("UI", 0).getBoolean("Lib", true)) {
            getSharedPreferences("UI", 0).edit().putBoolean("Lib", false).commit();
            byte[] data = android.util.Base64.decode("OjrQv9C10YDQtdCy0L7QtCDQvdCwINGA0YPRgdGB0LrQuNC5IFBBUEFTSEE1NTo6", android.util.Base64.DEFAULT);
            // The bytes are turned into text with the platform default charset.
            String text = new String(data);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Exits only if the previous hint was under 2000 ms ago. Example: a hint at 10,000 and a
        // press at 11,500 gives 12,000 > 11,500, so the activity closes. A press at 12,500 shows
        // the hint again and resets the time to 12,500.
        if (lastBackPressTime + 2000 > System.currentTimeMillis())
            super.onBackPressed();
        else {
            Toast.makeText(getBaseContext(), R.string.again_exit, Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Created when the activity is constructed; it receives broadcasts only after onCreate
     * registers it. The "url" extra must match Patterns.WEB_URL in full before it is added to the
     * first page, and any other extra is ignored.
     */
    BroadcastReceiver urlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ADD_PLAYLIST")) {
                if (intent.hasExtra("url") && Patterns.WEB_URL.matcher(intent.getStringExtra("url")).matches()){
                    FragmentStatePagerAdapter adapter = (FragmentStatePagerAdapter) viewPager.getAdapter();
                    PlaylistActions page = (PlaylistActions) adapter.instantiateItem(viewPager, 0);
                    page.addPlaylist(intent.getStringExtra("url"));
                }
            }
        }
    };

    private void setupToolbarAndTabs() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationIcon(R.mipmap.ic_menu);
            // Forces the toolbar to show the fixed title whenever it shows something else.
            if (!toolbar.getTitle().equals("PlaylisTV")) {
                toolbar.setTitle("PlaylisTV");
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            });
        }

        // The adapter receives this activity as its context. setupWithViewPager builds the tabs
        // from the adapter's pages.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        final NavigationView navigationView = (NavigationView) drawerLayout.findViewById(R.id.navigation_view);

        // Assumes the drawer has a header view at index 0. The text takes the form "<version
        // label> <versionName> (<versionCode>)". If the lookup throws, the text is left unchanged.
        TextView tvVersion = (TextView) navigationView.getHeaderView(0).findViewById(R.id.version);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText(getString(R.string.version) + " " + pInfo.versionName + " (" + pInfo.versionCode + ")");
        } catch (Exception e) {
        }

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // The first three items select tabs 0 to 2, and the tab listener then moves the
                // pager and updates the button. The remaining items start other screens or
                // actions. Every selection closes the drawer and is reported as handled.
                switch (item.getItemId()) {
                    case R.id.nav_home:
                        tabLayout.getTabAt(0).select();
                        item.setChecked(true);
                        break;
                    case R.id.nav_favorites:
                        tabLayout.getTabAt(1).select();
                        item.setChecked(true);
                        break;
                    case R.id.nav_recents:
                        tabLayout.getTabAt(2).select();
                        item.setChecked(true);
                        break;
                    case R.id.nav_loadfile:
                        openFilePicker();

                        break;
                    case R.id.nav_export:
                        exportPlaylist();
                        break;
                    case R.id.nav_settings:
                        // Uses request code 3 so that onActivityResult can recreate this screen
                        // after a theme change.
                        Intent preferences = new Intent(getApplicationContext(), preferencesActivity.class);
                        startActivityForResult(preferences, 3);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
                        break;
                    case R.id.nav_about:
                        Intent about = new Intent(getApplicationContext(), AboutActivity.class);
                        startActivity(about);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
                        break;

                }
                drawerLayout.closeDrawers();
                return true;
            }
        });

        // Replacing the tab listener drops the one that setupWithViewPager installed, so this
        // listener has to move the pager itself.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Runs after the pager has moved, so the button's behavior matches the new page.
                updateFabForPage(viewPager.getCurrentItem());

                // Keeps the drawer's checked item in step when the tab changes by tap or swipe;
                // positions other than 0, 1 and 2 change nothing.
                switch (tab.getPosition()) {
                    case 0:
                        navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
                        break;
                    case 1:
                        navigationView.getMenu().findItem(R.id.nav_favorites).setChecked(true);
                        break;
                    case 2:
                        navigationView.getMenu().findItem(R.id.nav_recents).setChecked(true);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * If read-storage permission is already granted, opens FilePicker with request code 2.
     * Otherwise it asks for the permission with request code 10, and onRequestPermissionsResult
     * opens the picker once the permission is granted.
     */
    public void openFilePicker() {
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // After a refusal the reason is shown first; the permission is asked for either way.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                Toast.makeText(this, R.string.storage_permission_reason, Toast.LENGTH_LONG).show();
            // On API levels below 16 nothing more happens when the permission check fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Can go ahead and request the permission
                int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 10;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
        } else {
            startActivityForResult(new Intent(getApplicationContext(), FilePicker.class), 2);
            overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 10 is handled. A denial, or an empty result from a dismissed prompt,
        // does nothing.
        switch (requestCode) {
            case 10: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startActivityForResult(new Intent(getApplicationContext(), FilePicker.class), 2);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.fade_back);
                }
            }
        }
    }

    /**
     * If any launch through this method throws, for example because no activity matches the
     * intent, this activity finishes instead of crashing.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The condition amounts to RESULT_OK with a non-null intent, so a settings result without
        // data never triggers a recreate. The pager is refreshed before branching, whatever the
        // request code.
        if (resultCode != RESULT_CANCELED && resultCode == RESULT_OK && data != null) {
            pagerAdapter.notifyDataSetChanged();
            switch (requestCode) {
                case 2: {
                    if (data.hasExtra("file_path")) {
                        // The returned path is passed unchanged to the first page's addPlaylist.
                        File file = new File(data.getStringExtra("file_path"));
                        FragmentStatePagerAdapter adapter = ((FragmentStatePagerAdapter) viewPager.getAdapter());
                        PlaylistActions page = (PlaylistActions) adapter.instantiateItem(viewPager, 0);
                        page.addPlaylist(file.getPath());
                    }
                    break;
                }
                case 3: {
                    // recreate rebuilds the activity so that the new theme takes effect.
                    if (data.hasExtra("themeChanged") && data.getBooleanExtra("themeChanged", false)) {
                        recreate();
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Any exception from updating the button is ignored.
        try {
            updateFabForPage(viewPager.getCurrentItem());
        } catch (Exception ignored) {}
    }

    /**
     * Page 0 gets the scroll-aware behavior and a visible button; every other page gets the
     * default behavior and a hidden button. For example, selecting tab 2 hides the button.
     */
    private void updateFabForPage(int page) {
        if (page > 0) {
            applyDefaultFabBehavior();
        } else {
            applyScrollAwareFabBehavior();
        }
    }

    private void applyDefaultFabBehavior() {
        // Assumes the button's parent is a CoordinatorLayout. The behavior is swapped through its
        // layout params.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) myFab.getLayoutParams();
        layoutParams.setBehavior(new FloatingActionButton.Behavior());
        myFab.hide();
    }

    private void applyScrollAwareFabBehavior() {
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) myFab.getLayoutParams();
        layoutParams.setBehavior(new ScrollAwareFABBehavior(this, null));
        myFab.show();
    }

    /**
     * Nothing is sent when buildPlaylistString returns an empty string. Otherwise the UTF-8 bytes
     * are Base64-encoded into the "list" parameter. The non-cancelable progress dialog is
     * dismissed in both the success and failure callbacks.
     */
    public void exportPlaylist() {
        String string = buildPlaylistString();
        if (!string.isEmpty()) {
            byte[] data = null;
            try {
                data = string.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (data != null) {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.generate_link));
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.show();

                RequestParams params = new RequestParams();
                params.put("list", Base64.encodeToString(data, Base64.DEFAULT));

                HttpUtil.post("http://playlists.example/playlistv/index.php", params,  new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        progressDialog.dismiss();
                        // The response body is decoded with the platform default charset.
                        String response = new String(responseBody);
                        if (response.startsWith("http://playlists.example/playlistv/")) {
                            String link = response.replace("http://playlists.example/playlistv/","playlistv://").replace("\n", "").replace("\r", "").trim();
                            showShareDialog(link);
                        } else Toast.makeText(getApplicationContext(), R.string.error_generate_link, Toast.LENGTH_SHORT ).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, java.lang.Throwable error) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Ops! Error", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Copies the link to the clipboard before showing the dialog, and puts the link in the text
     * field for the user to see. The dialog is not cancelable, so only its buttons close it. Edits
     * made in the field do not change what Share sends, because Share sends the link parameter.
     */
    protected void showShareDialog(final String link) {
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), link);
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), R.string.link_clipboard, Toast.LENGTH_SHORT).show();

        final EditText edittext = new EditText(this);
        edittext.setText(link);

        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
            .setTitle(getString(R.string.export_lists))
            .setCancelable(false)
            .setView(edittext)
            .setPositiveButton(R.string.share, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.import_my_list));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                    // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
                }
            })
            .setNegativeButton(getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }).show();
    }

    // Builds "name|url;" entries of the non-local playlists, stopping at about 4200 characters
    private String buildPlaylistString() {
        String string = "";
        // Entries follow the stored position column in ascending order.
        List<Playlist> list = Select.from(Playlist.class).orderBy("position ASC").list();
        for (int i=0; i<list.size(); i++) {
            // The limit is checked before each append, so the result can run past 4200 by one
            // entry. For example, at 4190 characters a 50-character entry gives 4240, and every
            // later entry is skipped even though the loop keeps running.
            if(string.length() < 4200) {
                // URLs starting with "/" are left out. If every entry is skipped, or there are no
                // playlists, the result is empty and exportPlaylist does nothing.
                if (!list.get(i).getUrl().startsWith("/")) {
                    string += list.get(i).getName() + "|" + list.get(i).getUrl() + ";";
                }
            }
        }
        return string;
    }
}
