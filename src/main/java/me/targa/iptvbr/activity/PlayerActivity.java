package me.targa.iptvbr.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteButton;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.AppVisibilityListener;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIMediaController;
import com.google.android.gms.common.images.WebImage;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.orm.query.Condition;
import com.orm.query.Select;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import me.targa.iptvbr.R;
import me.targa.iptvbr.adapter.ChannelListAdapter;
import me.targa.iptvbr.resolver.ResolveUrlTask;
import me.targa.iptvbr.model.Channel;
import me.targa.iptvbr.model.Playlist;
import me.targa.iptvbr.model.Recent;
import me.targa.iptvbr.utils.EndlessScrollListener;
import me.targa.iptvbr.utils.HttpUtil;
import me.targa.iptvbr.utils.LinkResolver;
import me.targa.iptvbr.utils.PlayerUtil;
import me.targa.iptvbr.utils.ResultListener;
import me.targa.iptvbr.utils.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tcking.github.com.giraffeplayer.GiraffePlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PlayerActivity extends AppCompatActivity implements ResultListener {
	
	/**
	 * Period of the Cast position timer, 1000 ms.
	 */
	private static final long SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);
		
	private DrawerLayout mDrawerLayout;
	private ChannelListAdapter mChannelAdapter;
	/**
	 * Backing list of mChannelAdapter; loadChannelPage appends each new page here and then
	 * notifies the adapter.
	 */
	private List<Channel> mChannels;
	
	/**
	 * Category filter for the drawer query; when null the drawer is never filled and no paging
	 * listener is set.
	 */
	private String mCat;
	private String mSubcat;
	
	private Playlist mPlaylist;
	/**
	 * Recent rows whose url equals mUrl, newest first; entry 0 offers the resume time and is the
	 * row saveRecent updates.
	 */
	private List<Recent> recents;
	
	private String mUrl, mLogo, mTitle;
	/**
	 * Playlist id, taken from the "listID" extra with a default of 1; buildCustomData leaves it
	 * out when it is 0.
	 */
	private int listID;

	private GiraffePlayer player;
	/**
	 * Set once a page comes back with fewer than 60 rows, after which the scroll listener stops
	 * querying.
	 */
	private boolean allLoaded = false;
	/**
	 * True only after the first video frame has rendered, and reset to false whenever a new URL
	 * starts; saveRecent runs only while it is true.
	 */
	private Boolean isPlaying = false;
	/**
	 * Position in milliseconds, filled by the Cast timer while remote, read from the local player
	 * by saveRecent, and shifted back before each handover between local and remote.
	 */
	private int currentPosition = 0;
	private int streamDuration = 0;
	/**
	 * Position chosen in the resume dialog, applied by the next local play; -1 when none.
	 */
	private int resumePosition = -1;
	
	private RemoteMediaClient mRemoteMediaClient;
	
	private ProgressDialog mLoading;
	
	private RelativeLayout mCastLayout;
	private LinearLayout mPlayerLayout;
	private TextView mSubtitleView;
	
	/**
	 * Decides which layout is visible and whether a play call goes to the local player or to
	 * loadRemote.
	 */
	private PlaybackSource mPlaybackSource;
	private final RemoteMediaClient.Listener mRemoteMediaClientListener = new RemoteListener();
	/**
	 * True when the activity opened with no extras to follow media already on the Cast device;
	 * restorePlayback is then skipped so nothing restarts locally.
	 */
	private boolean mDidPlayerStartWithResume = false;
	
	/**
	 * Last built MediaInfo; a newly attached Cast session loads it only when it is non-null, so
	 * casting before anything has played loads nothing.
	 */
	private MediaInfo mSelectedMedia;
	private UIMediaController mUiMediaController;
	private Timer mSeekbarTimer;
	private PositionTimerTask mPositionTimerTask;
	
	private MediaRouteButton mMediaRouteButton;
	private MediaRouteButton mMediaRouteButton2;
	
	private CastContext mCastCxt;
	private CastStateChangeListener mCastStateListener;
	private AppVisibilityHandler mAppVisibilityHandler;
	private SessionListener mSessionListener;
	private CastSession mCastSession;
	/**
	 * Cast state used by updateCastButtons; NO_DEVICES_AVAILABLE hides both route buttons.
	 */
	private int mCastState;
	/**
	 * Returns null unless the session exists and is connected, so every remote call below can skip
	 * its work on a null check alone.
	 */
	private RemoteMediaClient getConnectedRemoteClient() {
		return (mCastSession != null && mCastSession.isConnected())
				? mCastSession.getRemoteMediaClient() : null;
	}

	/**
	 * Where playback currently happens: the embedded player or the Cast receiver.
	 */
	public enum PlaybackSource {
	    LOCAL,
        REMOTE,
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags and requestWindowFeature have to come before setContentView, since Android
		// refuses window features once content is added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_player);
		
        // Associate controls with their resources
        mPlayerLayout = (LinearLayout) findViewById(R.id.player);
        mCastLayout = (RelativeLayout) findViewById(R.id.chromecast);

        mLoading = new ProgressDialog(this);
		mLoading.setCanceledOnTouchOutside(false);

		mCastStateListener = new CastStateChangeListener();
		mSessionListener = new SessionListener();
		mCastCxt = CastContext.getSharedInstance(getApplicationContext());
		mCastCxt.registerLifecycleCallbacksBeforeIceCreamSandwich(this, savedInstanceState);
		mAppVisibilityHandler = new AppVisibilityHandler();
		mCastCxt.addAppVisibilityListener(mAppVisibilityHandler);

		mMediaRouteButton = (MediaRouteButton) findViewById(R.id.mediaRouteButton);
		mMediaRouteButton2 = (MediaRouteButton) findViewById(R.id.mediaRouteButton2);
		CastButtonFactory.setUpMediaRouteButton(this, mMediaRouteButton);
		CastButtonFactory.setUpMediaRouteButton(this, mMediaRouteButton2);
		
		mCastState = CastState.NO_DEVICES_AVAILABLE;
		// Picks up a Cast session that was already running when the activity opened.
		if (mCastSession == null) {
			mCastSession = mCastCxt.getSessionManager().getCurrentCastSession();
		}

		mUiMediaController = new UIMediaController(this);
		mUiMediaController.setPostRemoteMediaClientListener(mRemoteMediaClientListener);

		bindControls();
		
		// Storage permission is asked for with request code 10, but only when no rationale is due
		// and the SDK is Jelly Bean or newer; otherwise nothing is asked.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.READ_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED){
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)){
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
							10);
				}
			}
		}

		// A connected session at startup means the cast layout is shown and plays go to the
		// receiver.
		if (mCastSession != null && mCastSession.isConnected()) {
			setPlaybackSource(PlaybackSource.REMOTE);
		} else {
			setPlaybackSource(PlaybackSource.LOCAL);
		}
		
		Intent intent = getIntent();
		// A VIEW intent is handled only on first creation; after a recreate savedInstanceState is
		// non-null, so the link is not opened again.
		if(Intent.ACTION_VIEW.equals(intent.getAction()) && savedInstanceState == null){
			String sScheme = intent.getData().toString().trim();
			// A "live" link is fetched with autoplay true so the channel name from the response
			// becomes the title; other links only get a file name guessed from the URL as title
			// and play later in restorePlayback.
			if (sScheme.toLowerCase().startsWith("live")) {
				loadLiveUrl(sScheme, true);
			} else {
				mUrl = sScheme;
				mTitle = URLUtil.guessFileName(mUrl, null, null);
			}
		} else {
			if(intent.getExtras() != null){
				if(intent.hasExtra("url")){
					mUrl = intent.getStringExtra("url");
					recents = findRecents(mUrl);
				}

				if(intent.hasExtra("logo")){
					mLogo = intent.getStringExtra("logo");
				}
				
				// Html.fromHtml turns HTML entities and tags in the title into plain text.
				mTitle = Html.fromHtml(intent.getStringExtra("title")).toString();
				
				listID = intent.getIntExtra("listID", 1);
				mPlaylist = Playlist.findById(Playlist.class, Long.valueOf(listID));
				
				if(intent.hasExtra("category")){
					mCat = intent.getStringExtra("category");
				}
				if(intent.hasExtra("subcategory")){
					mSubcat = intent.getStringExtra("subcategory");
				}
			} else {
				// With no extras the activity expects to rejoin media on the Cast device, and
				// reads its fields back from the custom data written by buildCustomData, key by
				// key.
				mDidPlayerStartWithResume = true;
				mPlaybackSource = PlaybackSource.REMOTE;
				RemoteMediaClient client = getConnectedRemoteClient();
				if (client != null && client.getMediaInfo() != null) {
					// The timer is started right away so position and duration are filled from the
					// receiver before any save.
					startPositionTimer();
					MediaInfo mediaInfo = client.getMediaInfo();
					JSONObject data = mediaInfo.getCustomData();
					Log.d("###########", data.toString());
					mUrl = mediaInfo.getContentId();
					if (mUrl != null) {
						recents = findRecents(mUrl);
					}
					try {
						if(data.has("logo")){
							mLogo = data.getString("logo");
						}
						if(data.has("title")){
							mTitle = Html.fromHtml(data.getString("title")).toString();
						}
						if(data.has("listID")){
							listID = data.getInt("listID");
							mPlaylist = Playlist.findById(Playlist.class, Long.valueOf(listID));
						}
						if(data.has("category")){
							mCat = data.getString("category");
						}
						if(data.has("subcategory")){
							mSubcat = data.getString("subcategory");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Transparent scrim keeps the video fully visible while the channel drawer is open.
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);

		mChannels = new ArrayList<>();
		mChannelAdapter = new ChannelListAdapter(this, mChannels, false);
		
		ListView mDrawerList = (ListView) findViewById(R.id.left_drawer);
		mDrawerList.setAdapter(mChannelAdapter);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Channel channel = mChannelAdapter.getChannel(pos);
				
				// YouTube and magnet links are ignored, and so is a click on the channel already
				// playing.
				if (!PlayerUtil.isYoutubeUrl(channel.getUrl()) && !channel.getUrl().startsWith("magnet:")) {
					if (!mUrl.equals(channel.getUrl())) {
						// The current channel is saved first, but only if it actually rendered
						// frames.
						if(isPlaying){
							saveRecent();
						}
						mUrl = channel.getUrl();
						// Cleared so a channel picked here starts from the beginning instead of at
						// a resume time chosen for another channel.
						resumePosition = -1;
						recents = findRecents(mUrl);
						mLogo = channel.getLogo();
						mTitle = Html.fromHtml(channel.getName()).toString();
						
						if (mUrl.startsWith("live://")) {
							loadLiveUrl(mUrl, false);
						} else if(mUrl.startsWith("pltv")){
							resolvePltvUrl(mUrl);
						} else {
							playCurrentUrl();
						}
					}
				}
			}
		});
		// Page 0 is loaded at once; later pages are requested by EndlessScrollListener as the user
		// scrolls toward the end.
		if(mCat != null){
			mDrawerList.setOnScrollListener(new EndlessScrollListener() {
				@Override
				public boolean onLoadMore(int page, int totalItemsCount) {
				    
				    boolean didLoad = false;
					if(!allLoaded){
						didLoad = loadChannelPage(page);
					}
					return didLoad;
				}
			});
			loadChannelPage(0);
		}
		
		setupPlayer();
		
		if(!mDidPlayerStartWithResume){
			restorePlayback();
		}
	}
	
	/**
	 * Newest first by datetime, so index 0 is the latest visit to this URL.
	 */
	private List<Recent> findRecents(String url) {
		return Select.from(Recent.class)
				.where(Condition.prop("url").eq(url))
				.orderBy("datetime DESC")
				.list();
	}

	private void restorePlayback(){
		// The dialog is offered only when the latest Recent has a stored duration above 0; title
		// and logo are set first so the player shows them behind the dialog.
		if(recents != null && recents.size() > 0 && recents.get(0).getDuration() > 0){
			player.setTitle(mTitle);
			isPlaying = false;
			if(mLogo != null && !mLogo.isEmpty()){
				player.setLogo(PlayerUtil.firstString(mLogo, "500", "&t=fit"));
				player.showLogo(true);
			} else {
				player.showLogo(false);
			}
			showResumeDialog(recents.get(0));
		} else 
		if(mUrl != null){
			if(mUrl.startsWith("live://")){
				loadLiveUrl(mUrl, false);
			} else if(mUrl.startsWith("pltv")){
				resolvePltvUrl(mUrl);
			} else {
				playCurrentUrl();
			}
		}
	}
	
	/**
	 * Builds the local player and hooks its callbacks: the report button needs a playlist with a
	 * valid contact address, the channel list button opens the drawer, and the first rendered
	 * frame marks playback as started.
	 */
	private void setupPlayer(){
		player = new GiraffePlayer(this);
		if(mPlaylist != null){
			if((mPlaylist.getInfo_email() != null && !mPlaylist.getInfo_email().isEmpty())
					&& isValidEmail(mPlaylist.getInfo_email())){
				player.showReportButton(true);
				player.setOnReportListener(new GiraffePlayer.OnReportListener() {
					@Override
					public void onReport() {
						sendOfflineReport();
					}
				});
				player.setOnReportShownListener(new GiraffePlayer.OnReportShownListener() {});
			}
		}
		
		player.setOnChannelListListener(new GiraffePlayer.OnChannelListListener() {
			@Override
			public void onChannelList() {
				mDrawerLayout.openDrawer(Gravity.START);
			}
		});
		
		player.setOnInfoListener(new GiraffePlayer.OnInfoListener() {
			@Override
			public void onInfo(IMediaPlayer mp, int what, int extra) {
				switch (what) {
					case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
						Log.d("###########", String.valueOf(mp.getVideoWidth()));
						Log.d("###########", String.valueOf(mp.getVideoHeight()));
						isPlaying = true;
						break;
					case IMediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:
						Log.d("###########>>", String.valueOf(extra));
						break;
				}
			}
		});
	}
	
	private void loadLiveUrl(String url, final boolean autoplay){
		if(url.startsWith("live://")){
			url = url.replaceFirst("live", "http");
		}
		HttpUtil.get(url, new AsyncHttpResponseHandler() {
	    	@Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
	    		String strResponse = new String(response);
	    		Log.d("###########", strResponse);
	    		try {
					JSONObject mainObject = new JSONObject(strResponse);
					if(mainObject.getString("Result").equals("Success")){
		    			JSONArray urls = mainObject.getJSONArray("Links");
		    			int length = urls.length();
		    			List<String> listUrls = new ArrayList<>();
		    			int i = 0;
		    			while (i < length) {
		    			    try {
		    			        listUrls.add(urls.getString(i));
		    			        i++;
		    			    } catch (JSONException e) { }
		    			}
		    			if(listUrls.size() > 0){
							mUrl = listUrls.get(0);
							if(autoplay){
								mLogo = null;
								mTitle = mainObject.getString("ChannelName");
							}
							playCurrentUrl();
		    			}
		    		}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	@Override
		    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				Toast.makeText(PlayerActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
    	});
	}
	
	/**
	 * Builds the drawer query for one page. A subcategory equal to the all-channels label means
	 * the whole category, and a category equal to it means the whole playlist; rows with url "-"
	 * are always left out. Returns true whenever a category is set, even when the page is empty.
	 */
	private boolean loadChannelPage(int page) {
		boolean didLoad = false;
	    if(mCat != null){
	    	Select<Channel> builder = Select.from(Channel.class);
	    	if(mSubcat != null && !mSubcat.isEmpty()){
    			if(mSubcat.equals(getString(R.string.all_channels))){
    				builder
    					.where(Condition.prop("list_iD").eq(listID),
    						 Condition.prop("category").eq(mCat),
							 Condition.prop("url").notEq("-"));
    			} else {
					builder
    					.where(Condition.prop("list_iD").eq(listID),
    						 Condition.prop("category").eq(mCat),
    						 Condition.prop("subcategory").eq(mSubcat),
							 Condition.prop("url").notEq("-"));
    			}
    		} else {
    			if(mCat.equals(getString(R.string.all_channels))){
    				builder
    					.where(Condition.prop("list_iD").eq(listID),
							 Condition.prop("url").notEq("-"));
    			} else {
    				builder
	    				.where(Condition.prop("list_iD").eq(listID),
	    					 Condition.prop("category").eq(mCat),
							 Condition.prop("url").notEq("-"));
    			}
    		}

			// The limit is "offset,count": page 2 gives "120,60", the rows from the 121st to the
			// 180th, in category_iD order.
			List<Channel> channels = builder
    			.limit(String.valueOf(page * 60) + ",60")
    			.orderBy("category_iD ASC")
    			.list();
			
			// A short page marks the end; when the last page holds exactly 60 rows, one more query
			// returns 0 rows and sets the flag.
			if(channels.size() < 60){
				allLoaded = true;
			}
			mChannels.addAll(channels);
			
			mChannelAdapter.notifyDataSetChanged();
			didLoad = true;
		}
		
		return didLoad;
	}
						
	@Override
	protected void onPause() {
		super.onPause();
		
		// Cast listeners are removed here and added back in onResume, so they only run while the
		// activity is in the foreground.
		mCastCxt.removeCastStateListener(mCastStateListener);
		mCastCxt.getSessionManager().removeSessionManagerListener(mSessionListener, CastSession.class);

		if(player != null){
			player.onPause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mCastCxt.addCastStateListener(mCastStateListener);
		mCastCxt.getSessionManager().addSessionManagerListener(mSessionListener, CastSession.class);
		if(mCastSession == null){
			mCastSession = mCastCxt.getSessionManager().getCurrentCastSession();
		}
		// State is worked out from the session itself: no session gives NO_DEVICES_AVAILABLE, then
		// connecting, connected, or else NOT_CONNECTED.
		mCastState = (mCastSession == null)? CastState.NO_DEVICES_AVAILABLE : mCastSession.isConnecting()
				? CastState.CONNECTING : mCastSession.isConnected()? CastState.CONNECTED : CastState.NOT_CONNECTED;
		
		// The local player is resumed only in local mode so it does not play alongside the
		// receiver.
		if(player != null
				&& mPlaybackSource != null
				&& mPlaybackSource == PlaybackSource.LOCAL){
			player.onResume();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The progress dialog is dismissed so its window does not outlive the activity, and the
		// timer thread is stopped.
		if(mLoading.isShowing()){
			mLoading.dismiss();
		}
		if(player != null){
			player.onDestroy();
		}
		mCastCxt.removeAppVisibilityListener(mAppVisibilityHandler);
		stopPositionTimer();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(player != null){
			player.onConfigurationChanged(newConfig);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Position is saved only if frames were rendered for the current URL.
		if(isPlaying){
			saveRecent();
		}
		if(mLoading.isShowing()){
			mLoading.dismiss();
		}
		super.onBackPressed();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Immersive mode is applied again each time the window regains focus, for example when a
		// dialog closes.
		if (hasFocus) {
			hideSystemUi();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void hideSystemUi() {
		// Each flag is added only on an API level that has it; sticky immersive lets the bars come
		// back briefly on a swipe and then hide again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			int flags = getWindow().getDecorView().getSystemUiVisibility();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			getWindow().getDecorView().setSystemUiVisibility(flags);
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				setImmersive(true);
			}
		}
	}
	
	/**
	 * Main play entry for mUrl. It sets title and logo, then hands Google Docs links to
	 * ResolveUrlTask, which answers later through onResults or onMessage. For other links
	 * MediaInfo is built even in local mode, so a Cast session started later has media to load,
	 * and the URL is played locally with the pending resume seek, or loaded on the receiver.
	 */
	public void playCurrentUrl(){
		if(mLoading.isShowing()){
			mLoading.dismiss();
		}
		if(mUrl != null){
            player.setTitle(mTitle);
            isPlaying = false;
			if(mLogo != null && !mLogo.isEmpty()){
	            player.setLogo(PlayerUtil.firstString(mLogo, "500", "&t=fit"));
	            player.showLogo(true);
	        } else {
				player.showLogo(false);
			}
			if(PlayerUtil.isGoogleDocsUrl(mUrl)){
				new ResolveUrlTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mUrl);
			} else {
				try {
					mSelectedMedia = buildMediaInfo();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (mPlaybackSource == PlaybackSource.LOCAL) {
					player.play(mUrl);
					seekToResumePosition();
				} else {
					loadRemote(true);
				}

			}
		}
	}
	
	/**
	 * One-shot: the chosen time is applied once and reset to -1, so later plays of any URL start
	 * from the beginning.
	 */
	private void seekToResumePosition() {
		if (resumePosition >= 0) {
			player.seekTo(resumePosition, false);
			resumePosition = -1;
		}
	}

	public static boolean isValidEmail(String email) {
	    String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	    return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(email).matches();
	}
	
	/**
	 * Updates the newest Recent for this URL with a new time and logo, or creates one. In local
	 * mode position and duration come from the player; in remote mode the values last copied by
	 * PositionTimerTask are stored.
	 */
	private void saveRecent(){
		Recent recent;
		if(recents != null && recents.size() > 0){
			recent = recents.get(0);
			recent.setDatetime(System.currentTimeMillis());
			recent.setLogo(mLogo);
		} else {
			recent = new Recent(mTitle, mUrl, System.currentTimeMillis(), mCat, mLogo, listID);
		}
		if (mPlaybackSource == PlaybackSource.LOCAL) {
			currentPosition = player.getCurrentPosition();
			streamDuration = player.getDuration();
		}
		recent.setCurrentTime(currentPosition);
		recent.setDuration(streamDuration);
		recent.save();
	}

	/**
	 * Not cancelable, so the user has to pick one option. Yes starts playback at the saved time,
	 * once a live or pltv link has been looked up; No starts from the beginning.
	 */
	private void showResumeDialog(final Recent recent){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
		builder.setTitle(R.string.resume);
		builder.setMessage(R.string.resumeVideo);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Set before routing because live and pltv lookups finish asynchronously;
				// seekToResumePosition applies it once playback actually starts.
				resumePosition = recent.getCurrentTime();
				if(mUrl.startsWith("live://")){
					loadLiveUrl(mUrl, false);
				} else if(mUrl.startsWith("pltv")){
					resolvePltvUrl(mUrl);
				} else {
					playCurrentUrl();
				}
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No does not set resumePosition, so the same routing starts the stream from the
				// beginning.
				dialog.dismiss();
				if(mUrl.startsWith("live://")){
					loadLiveUrl(mUrl, false);
				} else if(mUrl.startsWith("pltv")){
					resolvePltvUrl(mUrl);
				} else {
					playCurrentUrl();
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.show();
	}
	
	/**
	 * Redirects are turned off, so the redirect arrives in onFailure and its Location header is
	 * read there. Only the first "pltv" is replaced with "http". The last path segment is
	 * URL-decoded and "|" becomes "/", so "a|b" becomes "a/b". That path is then resolved against
	 * the playlist URL in lower case. Without a playlist or a redirect nothing is played and an
	 * error is shown.
	 */
	private void resolvePltvUrl(String url){
		// One dialog is reused for every lookup, so any earlier showing is closed before the new
		// message is shown.
		if(mLoading.isShowing()){
			mLoading.dismiss();
		}
		mLoading.setMessage("Resolving URL, please wait.");
		mLoading.show();
		HttpUtil.getWithoutRedirects(url.replaceFirst("pltv", "http"), new AsyncHttpResponseHandler() {
	    	@Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				mLoading.dismiss();
				Toast.makeText(PlayerActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
			}
	    	@Override
		    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
	    		// Headers are null on some failures, so that case falls through to the error
	    		// branch.
	    		String sLocation = headers == null ? null : getHeaderValue(headers, "Location");
	        	if(mPlaylist != null && sLocation != null){
	        		mUrl = LinkResolver.resolve(UrlUtil.decodeUrl(sLocation.substring(sLocation.lastIndexOf('/') + 1)).replaceAll("\\|", "/"), mPlaylist.getUrl().toLowerCase());
					playCurrentUrl();
	        	} else {
					mLoading.dismiss();
					Toast.makeText(PlayerActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
				}
	    	}
						});
	}
	
	/**
	 * Returns the first header whose name matches exactly, case included, or null when none does.
	 */
	public String getHeaderValue(Header[] headers, String name){
		for(Header header : headers) {
			if(header.getName().equals(name)) {
				return header.getValue();
			}
	    }
		return null;
	}
	
	/**
	 * Builds a mailto URI with the channel details as subject and body, both URI-encoded. It is
	 * reachable only through the report button, which setupPlayer shows just when the playlist has
	 * a valid contact address. Without a mail app the exception is swallowed and nothing happens.
	 */
	private void sendOfflineReport(){
		String body = "Category: " + mCat + "\n";
		if(mSubcat != null){
			body += "SubCategory: " + mSubcat + "\n";
		}
		body += "Channel: " + mTitle + "\n";
		body += "URL: " + mUrl + "\n\n";
		body += "IS OFFLINE! Please update this channel.";
		String uriText = "mailto:" + mPlaylist.getInfo_email() + "?subject=PlaylisTV Report: " + Uri.encode(mTitle) + "&body=" + Uri.encode(body);

		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse(uriText));
		try {
		    startActivity(email);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * A result is used only when it has exactly two entries: the playable URL and a cookie value.
	 * The cookie is sent as a header to the local player only; the remote load uses the URL alone.
	 */
	@Override
	public void onResults(List<String> l) {
		if(l.size() == 2){
			mUrl = l.get(0);
			try {
				mSelectedMedia = buildMediaInfo();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mPlaybackSource == PlaybackSource.LOCAL) {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Cookie", l.get(1));
				player.play(Uri.parse(mUrl), headers);
				seekToResumePosition();
			} else {
				loadRemote(true);
			}

		}
	}

	/**
	 * Falls back to playing mUrl unchanged, locally or on the receiver.
	 */
	@Override
	public void onMessage(String message) {
		if (mPlaybackSource == PlaybackSource.LOCAL) {
			player.play(mUrl);
			seekToResumePosition();
		} else {
			loadRemote(true);
		}
	}
	
	private void updateCastButtons(){
		int visibility;
		if(mCastState == CastState.NO_DEVICES_AVAILABLE){
			visibility = View.GONE;
		} else{
			visibility = View.VISIBLE;
		}
		mMediaRouteButton.setVisibility(visibility);
		mMediaRouteButton2.setVisibility(visibility);
	}

	/**
	 * Does nothing without a connected session. Remote playback starts 4 s before the local
	 * position: 10000 ms becomes 6000, and anything up to 4000 becomes 0. The timer then tracks
	 * the receiver's position.
	 */
	private void loadRemote(boolean autoPlay) {
		if (mCastSession == null) {
			return;
		}
		RemoteMediaClient remoteMediaClient = getConnectedRemoteClient();
		if (remoteMediaClient == null) {
			return;
		}
		currentPosition = player.getCurrentPosition();
		if (currentPosition > 4000) {
			currentPosition -= 4000;
		} else {
			currentPosition = 0;
		}
		remoteMediaClient.load(mSelectedMedia, autoPlay, currentPosition);
		startPositionTimer();
	}
	
	/**
	 * Keys written here are the ones onCreate reads back when rejoining a Cast session; null
	 * fields and a listID of 0 are left out.
	 */
	private JSONObject buildCustomData() throws JSONException {
		JSONObject customData = new JSONObject();
		if(mUrl != null){
			customData.put("url", mUrl);
		}
		if(mTitle != null){
			customData.put("title", mTitle);
		}
		if(mLogo != null){
			customData.put("logo", mLogo);
		}
		if(listID != 0){
			customData.put("listID", listID);
		}
		if(mCat != null){
			customData.put("category", mCat);
		}
		if(mSubcat != null){
			customData.put("subcategory", mSubcat);
		}
		return customData;
	}
	
	/**
	 * Content type comes from the URL ending or the part before "?", so "a.mp4?t=1" gives
	 * video/mp4; anything unmatched stays HLS.
	 */
	private MediaInfo buildMediaInfo() throws JSONException {
		MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
		movieMetadata.putString(MediaMetadata.KEY_TITLE, String.valueOf(Html.fromHtml(mTitle)));
		if(mLogo != null){
			movieMetadata.addImage(new WebImage(Uri.parse(mLogo)));
			movieMetadata.addImage(new WebImage(Uri.parse(mLogo)));
		}
		JSONObject customData = buildCustomData();
		String sContentType = "application/x-mpegURL";
		
		if (mUrl.endsWith(".m3u8") || mUrl.contains(".m3u8?")) {
			sContentType = "application/x-mpegURL";
		} else if (mUrl.endsWith(".mp3") || mUrl.contains(".mp3?")) {
			sContentType = "audio/mp3";
		} else if (mUrl.endsWith(".mp4") || mUrl.contains(".mp4?")) {
			sContentType = "video/mp4";
		}

		return new MediaInfo.Builder(mUrl)
				.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
				.setContentType(sContentType)
				.setMetadata(movieMetadata)
				.setCustomData(customData)
				.build();
	}

	/**
	 * Shows exactly one of the two layouts: the embedded player for LOCAL, the cast controls for
	 * REMOTE.
	 */
	private void setPlaybackSource(PlaybackSource source) {
		if (source == PlaybackSource.REMOTE) {
			mPlayerLayout.setVisibility(View.GONE);
			mCastLayout.setVisibility(View.VISIBLE);
		} else {
			mPlayerLayout.setVisibility(View.VISIBLE);
			mCastLayout.setVisibility(View.GONE);
		}
		mPlaybackSource = source;
	}
	
	/**
	 * Binds the cast layout's views to UIMediaController, which keeps them in step with the
	 * receiver's state.
	 */
	private void bindControls() {
		bindMainControls();
		bindSeekControls();
		bindButtons();
	}

    private void bindMainControls() {
        ImageView backgroundImage = (ImageView) findViewById(R.id.background_imageview);
        ProgressBar loadingIndicator = (ProgressBar) findViewById(R.id.loading_indicator);
        mSubtitleView = (TextView) findViewById(R.id.subtitle_textview);

        // The placeholder drawable shows until the current item's image is loaded.
        mUiMediaController.bindImageViewToImageOfCurrentItem(backgroundImage, -1,
                R.drawable.ab_transparent_democast);
        mUiMediaController.bindViewToLoadingIndicator(loadingIndicator);
    }

    private void bindSeekControls() {
        TextView startText = (TextView) findViewById(R.id.start_text);
        TextView endText = (TextView) findViewById(R.id.end_text);
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);

        mUiMediaController.bindTextViewToStreamPosition(startText, true);
        mUiMediaController.bindTextViewToStreamDuration(endText);
        mUiMediaController.bindSeekBar(seekBar);
    }

    private void bindButtons() {
        ImageButton button1 = (ImageButton) findViewById(R.id.button_image_view_1);
        bindClosedCaptionButton(button1, false, mUiMediaController);

        ImageButton button2 = (ImageButton) findViewById(R.id.button_image_view_2);
        bindSkipPreviousButton(button2, false, mUiMediaController);

        ImageButton button3 = (ImageButton) findViewById(R.id.button_image_view_3);
		bindPlayPauseButton(button3, true, mUiMediaController);

        ImageButton button4 = (ImageButton) findViewById(R.id.button_image_view_4);
        bindSkipNextButton(button4, false, mUiMediaController);

        View button5 = findViewById(R.id.button_image_view_5);
		// INVISIBLE rather than GONE keeps the fifth slot's space, so the other buttons stay in
		// place.
		button5.setVisibility(View.INVISIBLE);
    }
	
	/**
	 * The button starts on the play icon; the controller swaps between play and pause as the
	 * receiver's state changes.
	 */
	private void bindPlayPauseButton(ImageButton imageButton, boolean selectByStatus, UIMediaController uiMediaController) {
		setRippleBackground(imageButton);
		Drawable play = null;
		Drawable pause = null;
		if (selectByStatus) {
			pause = getResources().getDrawable(R.drawable.ic_pause_circle_white_80dp);
			play = getResources().getDrawable(R.drawable.ic_play_circle_white_80dp);
		} else {
			pause = getResources().getDrawable(R.drawable.ic_pause_circle_white_80dp);
			play = getResources().getDrawable(R.drawable.ic_play_circle_white_80dp);
		}
		imageButton.setImageDrawable(play);
		uiMediaController.bindImageViewToPlayPauseToggle(imageButton, play, pause, null, null, false);
	}

	/**
	 * Resolves the theme's borderless selectable background; the TypedArray is recycled right
	 * after reading, as Android requires.
	 */
	private void setRippleBackground(ImageButton imageButton) {
		int[] attrs = new int[]{R.attr.selectableItemBackgroundBorderless};
		TypedArray typedArray = getTheme().obtainStyledAttributes(attrs);
		int backgroundResource = typedArray.getResourceId(0, 0);
		typedArray.recycle();
		imageButton.setBackgroundResource(backgroundResource);
	}

	private void bindSkipPreviousButton(ImageButton imageButton, boolean selectByStatus, UIMediaController uiMediaController) {
		setRippleBackground(imageButton);
		Drawable skip = selectByStatus ? getResources().getDrawable(R.drawable.skip_previous_button) :
				getResources().getDrawable(R.drawable.skip_previous_button);
		imageButton.setImageDrawable(skip);
		uiMediaController.bindViewToSkipPrev(imageButton, 0);
	}

	private void bindSkipNextButton(ImageButton imageButton, boolean selectByStatus, UIMediaController uiMediaController) {
		setRippleBackground(imageButton);
		Drawable skip = selectByStatus ? getResources().getDrawable(R.drawable.skip_next_button) :
				getResources().getDrawable(R.drawable.skip_next_button);
		imageButton.setImageDrawable(skip);
		uiMediaController.bindViewToSkipNext(imageButton, 0);
	}

	private void bindClosedCaptionButton(ImageButton imageButton, boolean selectByStatus, UIMediaController uiMediaController) {
		setRippleBackground(imageButton);
		Drawable selector = selectByStatus ? getResources().getDrawable(R.drawable.cc) :
			getResources().getDrawable(R.drawable.cc);
		imageButton.setImageDrawable(selector);
		uiMediaController.bindViewToClosedCaption(imageButton);
	}
	
	/**
	 * Shows "casting to" with the device's name, or clears the text when there is no session,
	 * device or name.
	 */
	private void updateCastLabel() {
		if (mCastSession != null) {
			CastDevice device = mCastSession.getCastDevice();
			if (device != null) {
				String deviceName = device.getFriendlyName();
				if (!TextUtils.isEmpty(deviceName)) {
					mSubtitleView.setText(getResources().getString(R.string.cast_casting_to_device, deviceName));
					return;
				}
			}
		}
		mSubtitleView.setText("");
	}

	/**
	 * Synchronized together with startPositionTimer and the task's own check, so a timer is never
	 * replaced halfway through a stop.
	 */
	private synchronized void stopPositionTimer() {
		if (mPositionTimerTask != null) {
			mPositionTimerTask.cancel();
			mPositionTimerTask = null;
		}
		if (mSeekbarTimer != null) {
			mSeekbarTimer.cancel();
			mSeekbarTimer = null;
		}
	}

	/**
	 * Any running timer is stopped first, so at most one runs; the first tick comes after 100 ms,
	 * then one each second.
	 */
	private synchronized void startPositionTimer() {
		stopPositionTimer();
		mSeekbarTimer = new Timer();
		mPositionTimerTask = new PositionTimerTask();
		mSeekbarTimer.scheduleAtFixedRate(mPositionTimerTask, 100, SECOND_MILLIS);
	}

	private void setPosition(int position) {
		currentPosition = position;
	}
	
	/**
	 * Returns 0 when no connected client exists.
	 */
	public long getStreamPosition() {
		RemoteMediaClient remoteMediaClient = getConnectedRemoteClient();
		return remoteMediaClient != null ? remoteMediaClient.getApproximateStreamPosition() : 0;
	}
	
	public long getStreamDuration() {
		mRemoteMediaClient = getConnectedRemoteClient();
		return mRemoteMediaClient == null ? 0 : mRemoteMediaClient.getStreamDuration();
	}
	
	/**
	 * Runs on the Timer thread and copies the receiver's duration and position into the fields
	 * saveRecent and switchToLocal read. Position is taken only while the duration is above 0.
	 * Once the session is no longer connected, the task stops its own timer.
	 */
	private class PositionTimerTask extends TimerTask {
		@Override
		public void run() {
			if(mCastSession != null && mCastSession.isConnected()){
				streamDuration = (int) getStreamDuration();
				if (streamDuration > 0) {
					setPosition((int) getStreamPosition());
				}
			} else {
				// Only the current task stops the timer; a replaced one was cancelled already.
				synchronized (PlayerActivity.this) {
					if (mPositionTimerTask == this)
						stopPositionTimer();
				}
			}
		}
	}
	
	/**
	 * Keeps mCastState current and shows or hides the route buttons to match.
	 */
	private final class CastStateChangeListener implements CastStateListener {
		@Override
		public void onCastStateChanged(int newState) {
			Log.w("######>>", "######>>.onCastStateChanged() :: newState=" + newState);
			mCastState = newState;
			updateCastButtons();
		}
	}
	
	/**
	 * Repeats onResume's and onPause's listener handling when the Cast framework reports the app
	 * entering the foreground or background, and refreshes the buttons.
	 */
	private final class AppVisibilityHandler implements AppVisibilityListener {
		public void onAppEnteredForeground() {
			mCastCxt.addCastStateListener(mCastStateListener);
			mCastCxt.getSessionManager().addSessionManagerListener(mSessionListener, CastSession.class);
			if(mCastSession == null){
				mCastSession = mCastCxt.getSessionManager().getCurrentCastSession();
			}
			mCastState = (mCastSession == null)? CastState.NO_DEVICES_AVAILABLE : mCastSession.isConnecting()
					? CastState.CONNECTING : mCastSession.isConnected()? CastState.CONNECTED : CastState.NOT_CONNECTED;
			updateCastButtons();
		}

		public void onAppEnteredBackground() {
			mCastCxt.removeCastStateListener(mCastStateListener);
			mCastCxt.getSessionManager().removeSessionManagerListener(mSessionListener, CastSession.class);
		}
	}
	
	/**
	 * Maps session events to playback: starting stops the local player and shows the cast layout,
	 * started or resumed loads the media remotely, and a failed start, failed resume or ended
	 * session returns to local playback.
	 */
	private final class SessionListener implements SessionManagerListener<CastSession> {

		@Override
		public void onSessionEnded(CastSession session, int error) {
			handleEnded(session, error);
		}
		
		@Override
		public void onSessionEnding(CastSession session) {
			handleEnding(session);
		}

		@Override
		public void onSessionResumeFailed(CastSession session, int error) {
			handleResumeFailed(session, error);
		}

		@Override
		public void onSessionResumed(CastSession session, boolean wasSuspended) {
			handleResumed(session, wasSuspended);
		}

		@Override
		public void onSessionResuming(CastSession session, String sessionId) {
			handleResuming(session, sessionId);
		}

		@Override
		public void onSessionStartFailed(CastSession session, int error) {
			handleStartFailed(session, error);
		}

		@Override
		public void onSessionStarted(CastSession session, String sessionId) {
			handleStarted(session, sessionId);
		}

		@Override
		public void onSessionStarting(CastSession session) {
			handleStarting(session);
		}

		@Override
		public void onSessionSuspended(CastSession session, int reason) {
			handleSuspended(session, reason);
		}
		
		public void handleStarting(CastSession session){
			player.stop();
			setPlaybackSource(PlaybackSource.REMOTE);
		}
		
		public void handleStarted(CastSession session, String sessionId){
			attachRemoteSession(session);
		}
		
		public void handleStartFailed(CastSession session, int error){
			switchToLocal();
		}
		
		public void handleEnding(CastSession session){
		}
		
		public void handleEnded(CastSession session, int error){
			switchToLocal();
			// The field is cleared only when the ending session is the one held here.
			if (session == mCastSession) {
				mCastSession = null;
			}
		}
		
		public void handleResuming(CastSession session, String sessionId){
		}

		public void handleResumed(CastSession session, boolean wasSuspended){
			attachRemoteSession(session);
		}
		
		public void handleResumeFailed(CastSession session, int error) {
			switchToLocal();
		}
		
		public void handleSuspended(CastSession session, int reason){
		}

		/**
		 * The session must be stored before loadRemote, which reads mCastSession and the connected
		 * client.
		 */
		private void attachRemoteSession(CastSession session) {
			setPlaybackSource(PlaybackSource.REMOTE);
			mCastSession = session;
			if (mSelectedMedia != null) {
				loadRemote(true);
			}
		}
		
		/**
		 * Local playback restarts 2 s before the last known position: 5000 ms becomes 3000, and
		 * anything up to 2000 becomes 0. The timer is stopped first so it no longer overwrites
		 * currentPosition.
		 */
		private void switchToLocal() {
			setPlaybackSource(PlaybackSource.LOCAL);
			stopPositionTimer();
			if (currentPosition > 2000) {
				currentPosition -= 2000;
			} else {
				currentPosition = 0;
			}
			player.play(mUrl);
			player.seekTo(currentPosition, false);
		}
	}

	/**
	 * Registered through UIMediaController: each status update refreshes the device label, and
	 * each outgoing request shows the loading text.
	 */
	private class RemoteListener implements RemoteMediaClient.Listener {
		
		@Override
		public void onMetadataUpdated() {
		
		}

		@Override
		public void onStatusUpdated() {
			updateCastLabel();
		}
		
		@Override
		public void onPreloadStatusUpdated() {
		}
		
		@Override
		public void onQueueStatusUpdated() {
		}
		
		@Override
		public void onSendingRemoteMediaRequest() {
			mSubtitleView.setText(getResources().getString(R.string.loading));
		}

	}
}
