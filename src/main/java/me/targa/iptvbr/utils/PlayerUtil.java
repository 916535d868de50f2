/*
 * Routes a channel, favorite or recent item to a player chosen from its URL and the user's
 * preferences. playChannel and playUrl both check, in order, for a YouTube link, then a magnet
 * link, then the prefPlayer setting. They start the built-in PlayerActivity, an external video
 * app, or a torrent player through openTorrentPlayer. The SharedPreferences are cached in a static
 * field on the first play call, and openTorrentPlayer relies on this because it reads them without
 * loading them.
 */
package me.targa.iptvbr.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.widget.Toast;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.targa.iptvbr.R;
import me.targa.iptvbr.activity.PlayerActivity;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Favorite;
import me.targa.iptvbr.model.Recent;

public class PlayerUtil {

    /**
     * Loaded lazily from the first activity passed to playChannel or playUrl, then reused by every
     * later call.
     */
    private static SharedPreferences preferences;

    public static Boolean isYoutubeUrl(String youTubeUrl) {
        // A whole-string, case-insensitive match: an optional http or https scheme and www, then a
        // youtube.com, youtu.be or youtube host, a slash and at least one more character. A bare
        // host with only a trailing slash does not match.
        String pattern = "^(https?\\:\\/\\/)?(www\\.)?(youtube\\.com|youtu\\.?be)\\/.+$";
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(youTubeUrl);

        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Scans every installed application for an exact package name match. When none is found, it
     * shows a dialog offering to open the app's store page. It returns false at once, without
     * waiting for the user's answer.
     */
    private static boolean isAppInstalled(final Context context, final String packageName) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) return true;
        }
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
        .setTitle(R.string.installTorrentPlayer)
        .setMessage(R.string.ask_install_torrent)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The store app's URI scheme is tried first. If no activity handles it, the
                    // web store page opens instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        })
        .setNegativeButton(R.string.no, null)
        .create()
        .show();
        return false;
    }

    private static void openYoutube(Activity activity, String url) {
        Matcher matcher;
        // Group 1 captures the video id: the characters after watch?v=, v/, embed/, a user path or
        // the short host's slash, up to the first &, #, ? or newline. For example, a watch link
        // ending in watch?v=abc123&t=5 yields abc123.
        Pattern compiledPattern = Pattern.compile( "https?://(?:www\\.)?youtu(?:\\.be/|be\\.com/(?:watch\\?v=|v/|embed/|user/(?:[\\w#]+/)+))([^&#?\n]+)", Pattern.CASE_INSENSITIVE );
        matcher = compiledPattern.matcher( url);

        if( matcher.find()) {
            // The app-specific vnd.youtube URI is tried first. The web watch page is the fallback
            // when no app handles it.
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + matcher.group(1))));
            } catch (ActivityNotFoundException ex) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.Youtube.com/watch?v=" + matcher.group(1))));
            }
        }
    }

    public static void playChannel(Activity activity, Channel channel, Boolean isFile) {
        String channelUrl = channel.getUrl();
        // Html.fromHtml strips markup and decodes entities. Example: "A &amp; B" becomes "A & B".
        String channelName = Html.fromHtml(channel.getName()).toString();
        String channelLogo = channel.getLogo();
        int listID = channel.getListID();
        String category = channel.getCategory();
        String subcategory = channel.getSubcategory();
        Intent i;

        // The preferences are cached here so that openTorrentPlayer, which reads them directly,
        // finds them loaded.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        // Order matters: YouTube and magnet links bypass the player preference. That preference
        // only decides between the built-in and an external player for every other URL.
        if (isYoutubeUrl(channelUrl)) {
            openYoutube(activity, channelUrl);
        } else if (channelUrl.startsWith("magnet:")) {
            openTorrentPlayer(activity, channelUrl, channelName);
        } else if(preferences.getBoolean("prefPlayer", true)) {
            // Besides URL, title and logo, the list id, category and subcategory are passed along.
            // playUrl sends only the first three.
            i = new Intent(activity, PlayerActivity.class);
            i.putExtra("url", channelUrl);
            i.putExtra("title", channelName);
            i.putExtra("logo", channelLogo);
            i.putExtra("listID", listID);
            i.putExtra("category", category);
            i.putExtra("subcategory", subcategory);
            activity.startActivity(i);
        } else {
            try {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(channelUrl));
                i.setDataAndType(Uri.parse(channelUrl), "video/*");
                activity.startActivity(i);
            } catch (Exception ex) {
                // No external player could be started, use the built-in one
                i = new Intent(activity, PlayerActivity.class);
                i.putExtra("url", channelUrl);
                i.putExtra("title", channelName);
                i.putExtra("logo", channelLogo);
                i.putExtra("listID", listID);
                i.putExtra("category", category);
                i.putExtra("subcategory", subcategory);
                activity.startActivity(i);
            }
        }
    }

    public static boolean isGoogleDocsUrl(String googleDocsUrl) {
        // A whole-string, case-insensitive match for http or https on the docs or drive subdomain
        // of google.com, optionally with www, followed by a slash and at least one character.
        String pattern = "^https?://(?:www\\.)?(?:docs|drive)\\.google\\.com/.+";
        Pattern compiledPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = compiledPattern.matcher(googleDocsUrl);

        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    /*** Favorites ***/
    public static void playFavorite(Activity activity, Favorite favorite) {
        String favUrl = favorite.getUrl();
        // Html.fromHtml decodes entities in the stored name before it is used as the player title.
        String favTitle = Html.fromHtml(favorite.getName()).toString();
        String favLogo = favorite.getLogo();

        playUrl(activity, favUrl, favTitle, favLogo);
    }

    /*** Recent ***/
    public static void playRecent(Activity activity, Recent recent) {
        String recentUrl = recent.getUrl();
        String recentTitle = Html.fromHtml(recent.getName()).toString();
        String recentLogo = recent.getLogo();

        playUrl(activity, recentUrl, recentTitle, recentLogo);
    }

    /**
     * Uses the same routing as playChannel but without the list, category or subcategory extras.
     * When no external app handles the intent, it shows a toast instead of falling back to the
     * built-in player.
     */
    private static void playUrl(Activity activity, String url, String title, String logo) {
        Intent i;

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        }

        if (PlayerUtil.isYoutubeUrl(url)) {
            openYoutube(activity, url);
        } else if (url.startsWith("magnet:")) {
            openTorrentPlayer(activity, url, title);
        } else if(preferences.getBoolean("prefPlayer", true)) {
            i = new Intent(activity, PlayerActivity.class);
            i.putExtra("url", url);
            i.putExtra("title", title);
            i.putExtra("logo", logo);
            activity.startActivity(i);
        } else {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setDataAndType(Uri.parse(url), "video/*");

            try {
                activity.startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(activity, R.string.no_players, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void openTorrentPlayer(Activity activity, String url, String title) {
        Intent i;
        // The first case is used when the preference is unset. An unrecognised value matches no
        // case, and nothing is started.
        String torrentPlayer = preferences.getString("prefTorrentPlayer", "acestream");
        switch (torrentPlayer) {
            case "acestream":
                // Each case launches its player only when isAppInstalled finds the package.
                // Otherwise that call has already shown the install prompt.
                if (PlayerUtil.isAppInstalled(activity, "org.acestream.media")) {
                    i = new Intent();
                    // An explicit ComponentName targets the player's own activity, so no app
                    // chooser is involved.
                    i.setComponent(new ComponentName("org.acestream.media", "org.acestream.engine.ContentStartActivity"));
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    activity.startActivity(i);
                }
                break;
            case "tvp":
                if (PlayerUtil.isAppInstalled(activity, "com.mobilityflow.tvp")) {
                    i = new Intent("com.mobilityflow.vlc.gui.video.VideoPlayerActivity");
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    i.putExtra("itemTitle", title);
                    activity.startActivity(i);
                }
                break;
            case "bitx":
                if (PlayerUtil.isAppInstalled(activity, "tv.bitx.media")) {
                    i = new Intent();
                    i.setComponent(new ComponentName("tv.bitx.media", "tv.bitx.media.TorrentActivity"));
                    i.setAction(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    i.putExtra("itemTitle", title);
                    activity.startActivity(i);
                }
                break;
        }
    }

    public static String identityString(String s) {
        return s;
    }

    public static String firstString(String s1, String s2, String s3) {
        return s1;
    }
}
