/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService, while a bound AudioCacheService
 * tracks downloaded copies of tracks. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes each of those steps. Playback state comes back through
 * AudioServiceReceiver broadcasts and through the progressUpdater and blinker timers, which update
 * the title, the time text and the play/pause buttons. Loading and expanding the playlist happen
 * in Radio177305_PlaylistManager, whose results return through PlaylistManagerReceiver. Per-row
 * context menus lead to track info dialogs, sound settings, sharing and cache actions.
 */
package com.mivorio.dev550261.app509723;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for the play, pause and stop buttons. It is also the row-click and
 * context-menu listener for PlaylistAdapter, since refreshPlaylistView passes this activity to the
 * adapter in all three listener roles.
 */
public class Radio177305 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
			PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;
	/**
	 * Static, so every instance of this screen shares one checker. isParentReachable asks it about
	 * this activity with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Set from the toolbar swatch in onToolbarSwatchReady and used there as the background of the
	 * music controls bar.
	 */
	private int toolbarColor = 0;
	/**
	 * Created in cacheConnection.onServiceConnected each time the cache service connects, and
	 * cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
	 * reads its scroll offset while the dialog is showing.
	 */
	private View trackInfoView;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last text passed to setTrackTitle, even when the title view was not found. It is
	 * saved under "StatusText" so the title survives recreation, and the Stopped handling compares
	 * it with the no_track string.
	 */
	private String statusText;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when startRefreshAnimation ran before the options menu existed. onCreateOptionsMenu
	 * then replays the animation once the refresh item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item is kept. It is set only when the playlist is
	 * expandable and is carried across recreation as "NeedRefreshAction".
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;

	/**
	 * Together with pendingItemIndex, holds a sound-setting choice across the write-settings
	 * screen and the storage permission request. -1 means no choice is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingItemIndex = -1;

	/**
	 * Filled from AccentColors.getDefault in onCreate while still -1. The share paths pass it to
	 * AccentColors.getName to build the fallback text.
	 */
	int stationId = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBindPending is true between bindService and the connection callback. Together the two
	 * flags stop onStart from binding twice, and onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheBindPending;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private PlayerType playbackMode = PlayerType.STREAM;

	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;

	private Playlist playlist;
	/**
	 * Chooses between loading or expanding the playlist through the playlist manager and building
	 * it directly from resource arrays. It also gates saving in onStop and the ad refresh in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification. It is consumed once, by
	 * either playerConnection or refreshPlaylistView, whichever finds both a playlist and a
	 * service.
	 */
	private boolean autoPlayPending;

	private Toast toast = null;
	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and before the connection arrives, so onStop unbinds even a
	 * connection that has not completed yet.
	 */
	private boolean bindPending = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private boolean shareEnabled = false;
	private boolean shareVisible = false;

	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
	 * and cancel listeners and saved as "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;
	/**
	 * These track fields hold the text shown by dialog 2. showTrackInfo, TrackInfoCallback and
	 * TrackInfoErrorRunnable fill them, and each is saved in the instance state.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * Holds the item whose info is being fetched while progress dialog 3 is up. When it is
	 * restored non-null, onCreate forces a fresh playlist load with max age 0.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch. It is cancelled in onDestroy and when the progress dialog is
	 * cancelled.
	 */
	Cancelable trackInfoTask;

	/**
	 * Holds the URL of the last live stream whose status fetch failed with ERROR_NOT_STATUS_PAGE
	 * or ERROR_BAD_URL. isNewBadHtml skips the remote fetch for that same URL next time. It is
	 * written through RemoteInfoCallback and saved as "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It takes priority
	 * over autoPlayPending and is cleared once it has been consumed.
	 */
	private int pendingAutoPlayTrack = -1;
	private AudioCacheController pendingTrack;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Request code for the system write-settings screen. onActivityResult matches it to resume a
	 * pending sound setting.
	 */
	private final static int REQUEST_MANAGE_WRITE_SETTINGS = 50;

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands this playlist to the service, which makes it the service's current list, and
		// then starts the play action at the playlist's current index. Index 0 is used when there
		// is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Each command intent is built from the bound service's own action string and
				// class, so it reaches the same service that this screen is bound to.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = playlist != null ? playlist.getCurrentIndex() : 0;
				playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
				playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);

				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		} else if (id == R.id.prev) {
			// When the service is already playing this playlist, the service moves to the previous
			// track. Otherwise only the local cursor moves and the rows are redrawn.
			// isPlayingPlaylist checks audioService for null, so the dereference here is covered.
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the two shuffle modes. setPlaylistMode also persists the new mode
			// and shows it in a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing playlist
			// counts as OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio177305_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// Swaps the music_controls stub for the radio_controls layout. An inflated id of -1
		// (View.NO_ID) lets the inflated root keep the id it has in its own layout.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if it is not already cached, and a listener is attached
		// only when the view exists in the inflated layout.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The layout is expected to contain this RecyclerView. Later code calls getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		this.layoutManager = (LinearLayoutManager) layoutManager;
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = AccentColors.getDefault(this);
		}

		// showInfo records that an info fetch was in flight when the state was saved.
		boolean showInfo = false;
		// These keys must match the ones written in onSaveInstanceState exactly, or the restored
		// value falls back to null, false or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is pushed straight into the title view so the screen does
			// not show a blank title while the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play runs only on a first launch. For example, a rotation (with saved state) or an
		// open from a notification both leave autoPlayPending false.
		autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// Get the playlist
		if (!Radio177305_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio177305_track_types, R.array.Radio177305_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Passes 24 * 60 * 60 * 1000 = 86,400,000 ms as the maximum age. It passes 0 when
				// an info dialog was showing or being fetched.
				long maxAge = (showingTrackInfo || showInfo) ? 0 : 24 * 60 * 60 * 1000; // Millisecs in 24 hours
				Intent loadIntent = new Intent("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.action.LOAD", null, this, Radio177305_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio177305_playlist.json");
				loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			} else {
				// For a non-expandable playlist, the playlist is built at once from the four
				// resource arrays. Its shuffle mode comes from preferences, repeat is OFF, and the
				// class name is used as the id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio177305/radio_playlist_509723_550261_177305";
				Playlist.PlaylistBuilder builtPlaylist = builder.fromResources(this, R.array.Radio177305_track_files, R.array.Radio177305_track_titles,
						R.array.Radio177305_track_descriptions, R.array.Radio177305_track_types);
				builtPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
				builtPlaylist.shuffleMode = getPlaylistMode();
				builtPlaylist.repeatMode = Playlist.RepeatMode.OFF;
				builtPlaylist.id = getClass().getName();
				playlist = builtPlaylist.build();

				refreshPlaylistView();
			}
		} else {
			// A load is already running. Only a fresh launch needs to recompute whether the
			// playlist is expandable, because a restored state already carries that value.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio177305_track_types, R.array.Radio177305_track_files);
				refreshNeeded = playlistExpandable;
			}
			// If an expand is already underway, the refresh spinner is shown again. If the menu
			// item does not exist yet, startRefreshAnimation only remembers the request.
			if (Radio177305_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text color from the toolbar theme until the swatch
		// arrives.
		applyToolbarColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is promoted to an always-visible action only when shareVisible is set.
		// Otherwise it is removed from the menu.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeps the refresh item only when a refresh is possible, and caches it so the start and
		// stop animation methods can expand or collapse its action view.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu to the parent's three-argument overload to finish building
		// the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		boolean handled = false;
		switch (id) {
		case R.id.share:
			handled = true;
			// The share text is chosen in order. First comes the service's now-playing text plus
			// the item URL when it is shareable. Next comes the playlist's current item. Last
			// comes a line naming the station.
			String text = "";
			if ((audioService != null) && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrlShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem currentItem = playlist.getCurrentItem();
				text = buildNowPlayingText(currentItem);
			}
			if (text.length() == 0) {
				String stationName = AccentColors.getName(this, stationId);
				text = getString(R.string.listening_to, stationName);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, text);
			startActivity(sendIntent);
			break;

		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		// The shuffle cases leave handled false, so the item is also passed on to
		// super.onOptionsItemSelected after the mode changes.
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		// The repeat items are consumed only when a playlist exists. Without one they fall through
		// to the parent.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			break;

		case R.id.refresh:
			handled = true;
			// Saves the scroll position first so that refreshPlaylistView can restore it once the
			// expanded playlist arrives.
			saveListState();
			reloadPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.stop:
			handled = true;
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		}

		if (!handled) {
			return (super.onOptionsItemSelected(item));
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch so that its callback does not show a dialog on a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position and playback info in the activity preferences each time the
		// screen leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Ads are refreshed on restart only for expandable playlists.
		if (playlistExpandable) {
			AdManager.refresh();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is Parcelable, so an in-flight info request survives recreation and makes
		// onCreate reload the playlist with max age 0.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the last stored trackInfoScrollY is kept but not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the preferred player type on every start so that a change made elsewhere takes
		// effect when the screen returns.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Binds with a START action intent that carries player type 3. BIND_AUTO_CREATE creates
		// the service if it is not running. The pending flag blocks a second bind until onStop.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound the same way. Its connection callback then loads the cache
		// file and starts CacheSyncTask.
		if (!cacheBound && !cacheBindPending) {
			cacheBindPending = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it does not exist yet, and onStop unregisters and
		// nulls it, so every start registers each one exactly once.
		if (audioServiceReceiver == null) {
			// These five service broadcasts drive the title, time, seek bar, buttons and row
			// redraws in AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Playlist manager results for load, not-loaded, save, expand and error arrive here.
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Has no effect while audioService is null or is playing another playlist.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist only when the manager is neither saving nor expanding, so this save
		// does not overlap one that is already running.
		if (playlistExpandable && !Radio177305_PlaylistManager.isSaving(this) && !Radio177305_PlaylistManager.isExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when the bind is only pending, because bindService has already registered
		// the connection.
		if (serviceBound || bindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound || cacheBindPending) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drops the cached title and seek bar views so they are looked up again and the title is
		// refreshed from the service on the next start.
		trackTitleView = null;
		seekBar = null;
		// Stops the pause blink and leaves the time text visible, so the screen does not return
		// with the time hidden mid-blink.
		blinker.stop();
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}

		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// Dialog 2 shows the track details. Both OK and cancel clear showingTrackInfo, so
		// onPrepareDialog stops refilling the dialog and onSaveInstanceState stops saving its
		// scroll offset.
		case 2:
			Dialog trackInfoDialog;
			android.support.v7.app.AlertDialog.Builder builder;
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			builder = new android.support.v7.app.AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			trackInfoDialog = builder.create();
			return trackInfoDialog;

		// Dialog 3 is the indeterminate wait shown while track info loads. The info fetch itself
		// starts in onPrepareDialog.
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// creates and prepares a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			return pd;

		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View heading;
		View headingLine;
		TextView value;

		if (id == 2) {
			// Only fills the view while the dialog is meant to be visible and its view has been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			value = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (value != null) {
				String text;
				// A null or empty title is shown with the track_has_no_title string instead of a
				// blank line.
				if (this.trackTitle == null || this.trackTitle.length() <= 0) {
					text = getString(R.string.track_has_no_title);
				} else {
					text = this.trackTitle;
				}
				value.setText(text);
			}

			// Each optional section (artist, album, year, shoutcast, description) hides its
			// heading, divider and value together when its text is empty, and shows all three
			// otherwise.
			heading = trackInfoView.findViewById(R.id.artist_heading);
			headingLine = trackInfoView.findViewById(R.id.artist_line);
			value = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (this.trackArtist == null || this.trackArtist.length() <= 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.GONE);
				}
				if (value != null) {
					value.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.VISIBLE);
				}
				if (value != null) {
					String text;
					text = this.trackArtist;
					value.setText(text);
					value.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			headingLine = trackInfoView.findViewById(R.id.album_line);
			value = (TextView) trackInfoView.findViewById(R.id.album_text);
			if ((this.trackAlbum == null) || (this.trackAlbum.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.GONE);
				}
				if (value != null) {
					value.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.VISIBLE);
				}
				if (value != null) {
					String text;
					text = this.trackAlbum;
					value.setText(text);
					value.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			headingLine = trackInfoView.findViewById(R.id.year_line);
			value = (TextView) trackInfoView.findViewById(R.id.year_text);
			if ((this.trackYear == null) || (this.trackYear.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.GONE);
				}
				if (value != null) {
					value.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.VISIBLE);
				}
				if (value != null) {
					String text;
					text = this.trackYear;
					value.setText(text);
					value.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
			value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if ((this.trackShoutcast == null) || (this.trackShoutcast.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.GONE);
				}
				if (value != null) {
					value.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.VISIBLE);
				}
				if (value != null) {
					String text;
					text = this.trackShoutcast;
					value.setText(text);
					value.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			headingLine = trackInfoView.findViewById(R.id.description_line);
			value = (TextView) trackInfoView.findViewById(R.id.description_text);
			if ((this.trackDescription == null) || (this.trackDescription.length() <= 0)) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.GONE);
				}
				if (value != null) {
					value.setVisibility(View.GONE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (headingLine != null) {
					headingLine.setVisibility(View.VISIBLE);
				}
				if (value != null) {
					String text;
					text = this.trackDescription;
					value.setText(text);
					value.setVisibility(View.VISIBLE);

					// The restore is posted so that it runs after the dialog has laid out the
					// description. A scroll made before layout would be clamped to zero.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
				        scrollView.post(new Runnable() { 
				            @Override
				            public void run() { 
				                scrollView.scrollTo(0, trackInfoScrollY);
				            } 
				        });
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 starts one fetch for pendingItem. A null item posts
			// DismissTrackInfoRunnable instead of fetching.
			AudioItem item = pendingItem;
			if (item == null) {
				if (handler != null) {
				    handler.post(new DismissTrackInfoRunnable(this));
				}
				return;
			}

			// For a live stream, a remote status page is fetched unless this URL is the one
			// recorded in lastBadHtml or is null. In that case the dialog shows empty stream info
			// at once.
			if (item.type.isLiveStream()) {
				if (isNewBadHtml(item.url)) {
					pendingItem = item;
					RemoteInfoCallback callback = new RemoteInfoCallback(this, item);
					RemoteInfoTask trackInfoTask = new RemoteInfoTask(callback);
					this.trackInfoTask = trackInfoTask;
					trackInfoTask.execute(item.url);
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				// Other items are read locally. Bundled assets go through AssetInfoTask and files
				// or URLs go through FileInfoTask, and both report to TrackInfoCallback.
				pendingItem = item;
				TrackInfoCallback callback = new TrackInfoCallback(this, item);
				if (item.isAsset()) {
					AssetInfoTask trackInfoTask = new AssetInfoTask(callback);
					this.trackInfoTask = trackInfoTask;

					// Asset paths are prefixed with the playlist folder when it is set. For
					// example, folder "music" and url "a.mp3" give "music/a.mp3".
					String path = item.url;
					String folder = playlist != null ? playlist.folder : null;
					if ((folder != null) && !"".equals(folder)) {
						path = folder + "/" + path;
					}

					try {
						trackInfoTask.execute(getAssets().openFd(path)); 
					} catch (IOException e) {
						e.printStackTrace();
						this.trackInfoTask = null;
						pendingItem = null;
					    if (handler != null) {
					        handler.post(new TrackInfoErrorRunnable(this, item));
					    }
					}
				} else {
					FileInfoTask trackInfoTask = new FileInfoTask(callback);
					this.trackInfoTask = trackInfoTask;
					trackInfoTask.execute(item.url);
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored, so a row with no valid adapter position does not start
		// playback.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}

		// No menu is built for an out-of-range row. Every item added below carries the row
		// position as its item id, which onContextItemSelected reads back.
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Group 6 opens track info. It is added only when the row has an item.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);

		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Group 1 (ringtone) also needs a voice-capable phone. Groups 2, 3 and 4 depend only on
		// their enable flags.
		if (ringtoneEnabled && hasVoiceTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		AudioItem currentItem;

		// The item id holds the row position set in onCreateTrackContextMenu. An id of -1 is
		// handed to the parent.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		// Groups 1 to 3 set a sound. If the app cannot yet write system settings, the system
		// settings screen is requested first and onActivityResult resumes the action. Each case
		// returns true even when the feature is disabled.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					applySoundSetting(1, position);
				} else {
					requestWriteSettings(1, position);
				}
			}
			return true;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					applySoundSetting(2, position);
				} else {
					requestWriteSettings(2, position);
				}
			}
			return true;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					applySoundSetting(3, position);
				} else {
					requestWriteSettings(3, position);
				}
			}
			return true;

		// The row's share text is built the same way as the menu share. A row with no details
		// falls back to naming the station.
		case 4:
			if (shareEnabled) {
				intent = null;
				String text;
				if (playlist != null) {
					currentItem = playlist.getItem(position);
					if (currentItem != null) {
						text = buildNowPlayingText(currentItem);
						if (text.length() == 0) {
							String stationName = AccentColors.getName(this, stationId);
							text = getString(R.string.listening_to, stationName);
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;

		// Stores the row's item and shows dialog 3. The fetch then starts in onPrepareDialog.
		case 6:
			if (playlist != null) {
				currentItem = playlist.getItem(position);
				if (currentItem != null) {
					currentItem.type.isLiveStream();
					pendingItem = currentItem;
					showDialog(3);
				}
			}
			return true;
			
		// Downloads the track and plays it afterwards. Only cacheable, non-live items qualify. A
		// PLAY intent carrying the index, playlist id, manager prefix, title and a nested
		// playlist-load intent is wrapped as a PendingIntent for the cache service to fire.
		case 11:
			if (playlist != null) {
				currentItem = playlist.getItem(position);
				if (currentItem != null) {
					if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator. With
						// equal intents and equal codes, Android would hand back one shared
						// PendingIntent instead of separate ones.
						int requestCode = IdGenerator.next();
						String title = currentItem.title;
						Intent playIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Radio177305_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
						}
						Intent loadIntent = Radio177305_PlaylistManager.createLoadIntent(this, "Radio177305_playlist.json");
						playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// The bound cache service is used directly. If it is not connected,
							// the same request is sent as a DOWNLOAD intent through startService.
							if (audioCacheService != null) {
								audioCacheService.download(currentItem.url, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", currentItem.url);
								cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			return true;

		// Queues a download without auto-play, directly or through a DOWNLOAD intent, again only
		// for cacheable non-live items.
		case 12:
			if (playlist != null) {
				currentItem = playlist.getItem(position);
				if (currentItem != null) {
					if (currentItem.isCacheable() && !currentItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadWithoutAutoplay(currentItem.url);
						} else {
							intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", currentItem.url);
							intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			return true;

		// Cancelling a download works only while the cache service is bound. Otherwise the case
		// does nothing.
		case 13:
			if (playlist != null) {
				if (audioCacheService != null) {
					currentItem = playlist.getItem(position);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.url);
					}
				}
			}
			return true;

		case 14:
		case 15:
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			return true;

		// Pause and stop (groups 16 and 17) act only when this row is the current track of the
		// playlist the service is playing.
		case 16:
			if ((audioService != null) && (playlist != null)) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			return true;

		case 17:
			if ((audioService != null) && (playlist != null)) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			return true;

		// Rewinds the row. The current track is sought to 0 and its stored progress reset. Any
		// other row only has its stored cache progress reset to 0. The rows are then redrawn.
		case 18:
			boolean updateList = false;
			if ((audioService != null) && (playlist != null)) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
					}

					updateList = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUrl(position), 0);
					updateList = true;
				}
				if (updateList) {
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;

		// Deletes the cached copy through the bound service, or through a DELETE intent when the
		// service is not connected.
		case 19:
			if (playlist != null) {
				currentItem = playlist.getItem(position);
				if (currentItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCached(currentItem.url);
					} else {
						intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", currentItem.url);
						startService(intent);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio177305_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background of -1 means no swatch color, and the controls keep their current
		// background. The text color is applied either way.
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;

			LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	// A text color of -1 means: take it from the toolbar theme
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}
		// The accent starts equal to the primary color and is replaced only when the toolbar theme
		// attribute resolves.
		accentColor = primaryColor;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		// Tints the play, pause and stop icons and colors the title and time text with the primary
		// color, so the controls match the toolbar.
		ImageView playBut = (ImageView) findViewById(R.id.play);
		if (playBut != null) {
			playBut.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseBut = (ImageView) findViewById(R.id.pause);
		if (pauseBut != null) {
			pauseBut.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}
		ImageView stopBut = (ImageView) findViewById(R.id.stop);
		if (stopBut != null) {
			stopBut.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private static String getAnalyticsEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean isPlayingPlaylist() {
		// True only when the service is bound and its playlist isSameAs this screen's playlist.
		// Most UI updates check this, so playback started elsewhere does not drive this screen.
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private void playTrack(int position) {
		// The local cursor moves first, so the row highlight follows the tap even if the service
		// is not bound yet.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
		// Without an adapter row or a bound service, nothing is sent to the service.
		if ((item == null) || (audioService == null)) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", position);
		startService(playIntent);

		// Clearing the cached title view makes refreshPlaybackUi read the service's now-playing
		// text again.
		trackTitleView = null;
		// If the service is not bound, the play intent is also used to bind, and the UI refreshes
		// when the connection arrives.
		if (!serviceBound) {
			bindPending = true;
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				// A position of -1 shows "0:00". While playing, progressUpdater is scheduled 1000
				// ms later and keeps rescheduling itself.
				setTimeText(currentPosition != -1 ? TimeFormat.format(currentPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance, and this code reads the
			// instance from it. If the reference has already cleared, audioService ends up null
			// and every step below that depends on it is skipped.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			// If the service has no tracks, it is given this playlist. If it already holds the
			// same playlist, this screen adopts the service's instance, so both share one current
			// index and the adapter shows it.
			if ((playlist != null) && (audioService != null)) {
				Playlist newPlaylist = audioService.getPlaylist();
				if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}
				// Auto-play is allowed when the service is stopped, or when it is paused on a
				// different playlist. A pending track from the intent wins over the first-launch
				// auto-play of track 0. Both are consumed even when playback is not allowed.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (pendingAutoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(pendingAutoPlayTrack);
					}
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. The audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// Points the cache at the shared file and then merges this screen's cache file if it
			// exists. The sync task then reconciles the cached entries with the playlist.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.loadIfNotMissing("Radio177305_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio177305.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingTrack = null;
		}
	};

	/**
	 * The cases match RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM
	 * (4) constants. Any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {

		case 1:
			return getString(R.string.ringtone);
		case 2:
			return getString(R.string.notification_sound);
		case 4:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();

			// Every broadcast is ignored unless the service is playing this screen's playlist.
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = broadcastIntent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
				broadcastIntent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant, because
				// valueOf parses it.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
				// Preparing shows the new track text and the pause button, stops the pause blink,
				// and resets the seek bar and time to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayButtons(true);

					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}

					setTimeText("0:00");

					updatePlayButtons(false);

					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					// On stop, the title is blanked unless it already shows the no_track string.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				// Playing re-reads position and title through refreshPlaybackUi, which also
				// restarts the one-second progress updates.
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);

					if (blinker != null) {
						if (currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;

				// Paused makes the time text blink through blinker until another state stops it.
				case Paused:
					updatePlayButtons(false);

					if (blinker != null) {
						blinker.start();
					}
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change so that their playing or paused
				// indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The SEEK_POSITION extra defaults to 0. The seek bar is updated only if it
					// has been looked up, but the time text is always updated.
					int position = broadcastIntent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String positionText = TimeFormat.format(position);
					setTimeText(positionText);
				} else {
					int position = broadcastIntent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
					String positionText = TimeFormat.format(position);
					setTimeText(positionText);
				}
			} else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = broadcastIntent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While stopped, a new text blanks the title unless
				// the title already shows no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
				String errorMessage = broadcastIntent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded before the view lookup, so the text is kept for saving even when
		// the title view is missing.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);	
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}				
	}

	private void updatePlayButtons(boolean playing) {
		// Exactly one of play and pause is visible when both exist. Pause is shown only while
		// playing this screen's playlist.
		boolean forPlayer = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (forPlayer) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (forPlayer) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each run flips the time text between visible and invisible. The run interval is set by
	 * RepeatingTask. Stopping it can leave the text hidden, which is why the callers set it
	 * visible after stop.
	 */
	private RepeatingTask blinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Updates the seek bar and time once and reposts itself after 1000 ms while the service is
	 * playing. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);

					String positionText = TimeFormat.format(currentPosition);
					setTimeText(positionText);
				} else {
					seekBar.setProgress(currentPosition);

					String positionText = "0:00";
					setTimeText(positionText);
				}
				if (audioService.isPlaying()) {
					// The repost uses whichever view exists as its host. When the seek bar is
					// missing, currentTimeView hosts the next run.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					String positionText = TimeFormat.format(currentPosition);
					setTimeText(positionText);
				} else {
					String positionText = "0:00";
					setTimeText(positionText);
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Runs on an AsyncTask worker thread. It compares each playlist item's cache entry with the
	 * files on disk, the network and the service's current track. It returns whether any entry
	 * changed, so rows are redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio177305 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object args[]) {
			int count;
			boolean changed = false;

			// Does nothing until both the playlist and the bound cache service exist.
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				boolean isWifi = NetworkState.isWifi();
				boolean isConnected = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// When the service plays another list, the sameList checks below decide the
					// outcome and no row is treated as the current track.
					if (sameList) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						boolean sameFile = item.isSameAs(currentItem);
						if (activity.audioCacheService.isLoaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							// An entry counts as available only on Wi-Fi with its file present.
							// For example, an available entry seen while on mobile data is marked
							// unavailable. A DOWNLOADED entry that is not available becomes
							// available on Wi-Fi when its file exists, and is otherwise reset to
							// NONE.
							if (cacheItem.available) {
								if (!isWifi || !activity.isFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemAvailable(uri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (isWifi && activity.isFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemAvailable(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// Downloads still QUEUED are restarted when any connection exists, and
							// only for cacheable non-live items.
							if (isConnected && (state == CacheItem.CacheState.QUEUED)) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadWithoutAutoplay(item.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
								if (!sameList || !sameFile) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						if (!sameList || !sameFile) {
							continue;
						}
						// The current track's entry is set to STREAMING, PLAYING or PAUSED to
						// match the service, so its row shows the live state.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								changed = true;
							} else {
								activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							continue;
						}
						if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				} else {
					// Without a bound service, only the availability pass runs. An entry that is
					// available on Wi-Fi with its file present is left unchanged.
					count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.url;
						if (activity.audioCacheService.isLoaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.available) {
								if (isWifi && activity.isFileAvailable(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemAvailable(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (isWifi && activity.isFileAvailable(cacheItem.fileName)) {
									activity.audioCacheService.setItemAvailable(uri, true);
								} else {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The result is boxed because this raw AsyncTask passes Object to onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object args) {
			boolean changed = ((Boolean)args).booleanValue();
			// A cancelled run changes no views, even if entries were updated before cancellation.
			if (isCancelled()) {
				return;
			}
			if (changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private boolean isFileAvailable(String path) {
		// Needs the bound cache service and a non-empty name. The name is resolved through the
		// service's cache path before checking that the file exists.
		return (audioCacheService != null) &&
				(path != null) && (path.length() > 0) &&
				(new File(audioCacheService.getCachePath(path))).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			String action = broadcastIntent.getAction();
			if (!"com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(android.content.Context context, android.content.Intent broadcastIntent)
		{
			String action = broadcastIntent.getAction();
			boolean done = "com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			if (done) {
				// This is computed before the playlist field is replaced, so it compares against
				// the old list. It is also true when the service has no playlist yet.
				boolean isCurrentPlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// A loaded playlist always gets repeat OFF and the shuffle mode from preferences.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio177305_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The service is synchronized before the view redraw, so that the new list
					// carries the service's current index and state when its rows are drawn.
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// The loaded list is written back through the manager right away.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to building and expanding the playlist from the
				// resource arrays.
				reloadPlaylist();
				return;
			} else if ("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a load, except that the list is not saved here (the expand request
				// asks the manager to save) and the refresh spinner stops.
				boolean isCurrentPlaylist = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio177305_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
				return;
			} else if ("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the UI, by stopping the refresh spinner. Load and
				// save errors are ignored.
				String statusText = broadcastIntent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus item = PlaylistStatus.valueOf(statusText);
					switch (item) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isLoggingEnabled();
				// When the service's list does not match this screen's current list but isSameAs
				// the new one, the current index is realigned on the new list.
				if (!servicePlaylist.matches((Object) playlist)) {
					// When the service's list is a different playlist, the service keeps it
					// untouched.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int serviceCurrentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if its item is still the one playing.
					// Otherwise the playing item is looked up in the new list by identity and then
					// by URL. For example, if URL X plays and sits at index 2 in the new list,
					// index 2 becomes current.
					if (serviceCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentIndex), audioService.getCurrentItem())) {
						AudioItem serviceCurrentTrack = audioService.getCurrentItem();
						if (serviceCurrentTrack != null) {
							serviceCurrentIndex = newPlaylist.indexOf(serviceCurrentTrack);
							if (serviceCurrentIndex == -1) {
								serviceCurrentIndex = newPlaylist.indexOfUrl(serviceCurrentTrack.url);
							}
						} else {
							serviceCurrentIndex = -1;
						}
					}
					// An index that cannot be found (-1) leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(serviceCurrentIndex)) {
						newPlaylist.setCurrentIndex(serviceCurrentIndex);
					}
				}
				// The new list takes on the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.action.SAVE", null, this, Radio177305_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME",
				"Radio177305_playlist.json");
		// The playlist travels through the manager's static holder, not the intent, so it must be
		// set before the service starts.
		Radio177305_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * With title "Song", album "A", artist "B" and no year, this gives "Song (A, B)". With only
	 * artist "B" and year "1999" it gives "Song (B, 1999)". With no title the url alone is used.
	 * The result is wrapped in the listening_to string, or is empty when there is no title or url.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String trackTitle = item.title;
			String trackAlbum, trackArtist, trackYear;
			if ((trackTitle == null) || (trackTitle.length() <= 0)) {
				String trackUrl = item.url;
				if ((trackUrl != null) && (trackUrl.length() > 0)) {
					text = item.url;
				}
			} else {
				trackAlbum = item.album;
				trackArtist = item.artist;
				trackYear = item.year;
				boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
				boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
				boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
				if (hasAlbum || hasArtist || hasYear) {
					// Only the year "1999" gives "Song (1999)". Album "A" with year "1999" and no
					// artist gives "Song (A, 1999)".
					trackTitle += " (" +
							(hasAlbum ? trackAlbum + (hasArtist ? ", " + trackArtist : "") + (hasYear ? ", " + trackYear : "") :
							(hasArtist ? trackArtist + (hasYear ? ", " + trackYear : "") : (hasYear ? trackYear : ""))) +
							")";
				}
				text = trackTitle;
				if (item.isUrlShareable()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.url;
				}
			}
		}

		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private void requestWriteSettings(int type, int position) {
		// The choice is kept so that onActivityResult can resume it after the system settings
		// screen returns.
		pendingRingtoneType = type;
		pendingItemIndex = position;

		showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// One listener serves both buttons of showChoiceDialog, so which tells them apart.
				// Anything other than the positive button clears the pending choice.
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// Opens the write-settings screen for this app's own package.
					intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
					startActivityForResult(intent, Radio177305.REQUEST_MANAGE_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	private void applySoundSetting(int ringtoneType, int itemIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = itemIndex;

		// Setting a sound also needs external storage write permission. When granted, the sound is
		// set right away and the pending choice is cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			switch (ringtoneType) {
			case 1:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		} else {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The permission request code is the pending type, 1 to 3, so
							// onRequestPermissionsResult can map it back to a sound type.
							ActivityCompat.requestPermissions(Radio177305.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		}
	}

	private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	private void setItemAsSound(int itemIndex, int soundType) {
		String status;
		// External storage must be mounted. The sound file work is passed to SetRingtoneService,
		// which reports back through the RINGTONE_SET and ERROR broadcasts.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					boolean unableToSet = false;
					// Live streams cannot be set as a sound, and a ringtone is refused on a device
					// with no voice telephony. Both cases explain this in a toast.
					if (item.type.isLiveStream()) {
						status = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						unableToSet = true;
					} else if (!hasVoiceTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
						status = getString(R.string.unable_to_set_ringtone_on_wifi);
						unableToSet = true;
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(ringtoneIntent);
						return;
					}
					if (unableToSet) {
						Toast.makeText(this, status, Toast.LENGTH_LONG).show();
						return;
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			status = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, status, Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasVoiceTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as voice-capable. Only PHONE_TYPE_NONE counts as no
		// voice telephony.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		// Request codes 1 to 3 come from applySoundSetting. A grant sets the sound for the stored
		// row, and the pending choice is cleared whatever the result.
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		switch (requestCode) {

		case REQUEST_MANAGE_WRITE_SETTINGS:
			if (canWriteSettings()) {
				// The action resumes only if both pending values survived. applySoundSetting may
				// still ask for the storage permission.
				if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
					applySoundSetting(pendingRingtoneType, pendingItemIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
			break;

		default:
			break;
		} 

		super.onActivityResult(requestCode, result, data);
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			// Both the local playlist and the service's playlist are updated, which may be one
			// shared object, and the mode is stored under PLAYLIST_MODE where getPlaylistMode
			// reads it first.
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// Repeat goes through the service's setter and is also stored on the local playlist
			// and in preferences.
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showToast(String message) {
		if ((message == null) || (message.length() <= 0)) {
			return;
		}
		// A single Toast is reused, so quick toggles replace its text instead of queuing several
		// toasts.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	private void saveListState() {
		if (this.layoutManager != null) {
			int firstCompletelyVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// When no row is fully visible (-1), 0 is stored so the list reopens at the top.
			if (firstCompletelyVisible == -1) {
				firstCompletelyVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstCompletelyVisible);

					if (this.playlist != null) {
						// The playback state name and current index are stored with the scroll
						// position in this activity's own preferences.
						editor.putString("playerState", this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created on the first call and later only has its playlist swapped, so the
		// RecyclerView keeps a single adapter.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio177305);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Restores the scroll position saved by saveListState, defaulting to the top.
			int position = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			boolean same;
			// Consumes the pending auto-play on the same terms as playerConnection. Whichever of
			// the two finds both the playlist and the service present first starts playback.
			if (pendingAutoPlayTrack >= 0) {
				same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
			} else if (autoPlayPending) {
				same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			} else {
				// Returns without clearing the flags when no auto-play is pending.
				return;
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null);
		// Preferences win. The saved string must be a ShuffleMode name, as written by
		// setPlaylistMode. Without it, the playlist's mode is used, then the service's, then
		// SEQUENTIAL.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private boolean isNewBadHtml(String html) {
		// A null URL returns false, so such a stream shows empty info instead of fetching.
		return (html != null) && !html.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// Fetch state is cleared at once. The dialog work is posted to the handler so that it runs
		// on the thread that owns the handler, which is created with the activity.
		trackInfoTask = null;
		pendingItem = null;
	    if (handler != null) {
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
		            removeDialog(3);

		    		// No info, or info equal by reference to ShoutcastInfo.empty(), shows only the
		    		// item title.
		    		if (info == null || info == ShoutcastInfo.empty()) {
		    			trackTitle = item.title;
		    			trackShoutcast = "";
		    		} else {
		    			String newLine = System.getProperty("line.separator");

		    			trackTitle = item.title;
		    			// A current song title is added below the item title after a blank line.
		    			if (info.getSongTitle().length() > 0) {
		    				trackTitle += newLine + newLine + info.getSongTitle();
		    			}
		    			// Builds five lines: online or offline status (from a nonzero
		    			// streamStatus), current and unique listeners, peak listeners, maximum
		    			// listeners and bitrate.
		    			trackShoutcast = 
		        				getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
		        				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
		        				getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
		        				getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
		        				getString(R.string.metadata_bitrate, info.bitrate);
		    		}
		    		trackArtist = "";
		    		trackAlbum = "";
		    		trackYear = "";
		    		trackDescription = item.description;
		    		trackInfoScrollY = 0;

		    		showingTrackInfo = true;
		    		showDialog(2);

		    		isNewBadHtml(item.url);
	            }
	        });
	    }
	}

	private static class RemoteInfoCallback implements RemoteInfoTask.DownloadListener {
		/**
		 * Held weakly so a slow fetch does not keep a finished activity alive. Callbacks that
		 * arrive after the activity is gone are ignored.
		 */
		WeakReference<Radio177305> activityRef;
		AudioItem item;
	
		public RemoteInfoCallback(Radio177305 activity, AudioItem item) {
			activityRef = new WeakReference<Radio177305>(activity);
			this.item = item;
		}
	
		@Override
		public void onDownloadError(String url, int errorCode) {
			Radio177305 activity = this.activityRef.get();
			if (activity == null) {
				return;
			}

			// Only these two error codes record the URL, so the next request for the same stream
			// skips the remote fetch and shows empty info.
			if (errorCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteInfoTask.ERROR_BAD_URL) {
				activity.lastBadHtml = url;
			}
		}
	
		@Override
		public void onInfoDownloaded(ShoutcastInfo info) {
			Radio177305 activity = this.activityRef.get();
			if (activity == null) {
				return;
			}

		    activity.showTrackInfo(item, info);
		}
	}	

	private static class TrackInfoCallback implements TrackInfoListener {
		WeakReference<Radio177305> activityRef;
		AudioItem item;
	
		public TrackInfoCallback(Radio177305 activity, AudioItem item) {
			activityRef = new WeakReference<Radio177305>(activity);
			this.item = item;
		}
	
		/**
		 * Clears the fetch state and posts TrackInfoErrorRunnable, which shows the item title and
		 * description.
		 */
		public void error(Exception e) {
			Radio177305 activity = this.activityRef.get();
			if (activity == null) {
				return;
			}

			activity.trackInfoTask = null;
			activity.pendingItem = null;
		    if (activity.handler != null) {
		        activity.handler.post(new TrackInfoErrorRunnable(activity, item));
		    }
		}
	
		@Override
		public void onTrackInfoReceived(final TrackInfo info) {
			final Radio177305 activity = this.activityRef.get();
			if (activity == null) {
				return;
			}

			activity.trackInfoTask = null;
			activity.pendingItem = null;
		    if (activity.handler != null) {
		        activity.handler.post(new Runnable() {
		            @Override
		            public void run() {
		            	activity.removeDialog(3);

		        		// Empty info shows only the item title. Otherwise each of title, album,
		        		// artist and year shows its value, or an empty string when that value is
		        		// null.
		        		if (info == null || info.isEmpty()) {
		        			activity.trackTitle = item.title;
		        			activity.trackAlbum = "";
		        			activity.trackArtist = "";
		        			activity.trackYear = "";
		        			activity.trackShoutcast = "";
		        			activity.trackDescription = "";
		        		} else {
		        			activity.trackTitle = info.title == null ? "" : info.title;
		        			activity.trackAlbum = info.album == null ? "" : info.album;
		        			activity.trackArtist = info.artist == null ? "" : info.artist;
		        			activity.trackYear = info.year == null ? "" : info.year;
		        			activity.trackShoutcast = "";
		        			activity.trackDescription = "";
		        		}

		        		activity.showingTrackInfo = true;
		        		activity.showDialog(2);
		            }
		        });
		    }
		}
	}

	/**
	 * Replaces the progress dialog with dialog 2, using the item's own title and description. It
	 * is used when an asset cannot be opened or a local read fails.
	 */
	private static class TrackInfoErrorRunnable implements Runnable {
		WeakReference<Radio177305> activityRef;
		AudioItem item;

		public TrackInfoErrorRunnable(Radio177305 activity, AudioItem item) {
			this.activityRef = new WeakReference<Radio177305>(activity);
			this.item = item;
		}

	    @Override
	    public void run() {
	    	Radio177305 activity = activityRef.get();
	    	if (activity == null) {
	    		return;
	    	}

	        activity.removeDialog(3);

			activity.trackTitle = item.title;
			activity.trackAlbum = "";
			activity.trackArtist = "";
			activity.trackYear = "";
			activity.trackShoutcast = "";
			activity.trackDescription = item.description;

			activity.showingTrackInfo = true;
			activity.showDialog(2);
	    }
	}

	/**
	 * Closes the progress dialog when there is no item to fetch info for.
	 */
	private static class DismissTrackInfoRunnable implements Runnable {
		WeakReference<Radio177305> activityRef;

		public DismissTrackInfoRunnable(Radio177305 activity) {
			this.activityRef = new WeakReference<Radio177305>(activity);
		}

	    @Override
	    public void run() {
	    	Radio177305 activity = activityRef.get();
	    	if (activity == null) {
	    		return;
	    	}

			activity.showingTrackInfo = false;
            activity.removeDialog(3);
	    }
	}

	private void reloadPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev550261.app509723.Radio177305.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio177305_PlaylistManager.class);
		// Sends the manager an empty shell playlist carrying this screen's name, id and modes. The
		// manager fills it from the four resource arrays, saves it, and broadcasts
		// PLAYLIST_EXPANDED.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio177305/radio_playlist_509723_550261_177305";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Playlist playlist = builder.build();
		Radio177305_PlaylistManager.setCurrentPlaylist(playlist);
		expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Radio177305_track_files);
		expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio177305_track_titles);
		expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio177305_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio177305_track_types);
		expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio177305_playlist.json");

		expandIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		// When the menu is not built yet, progressWhenReady makes onCreateOptionsMenu start the
		// animation later.
		boolean ready = refreshMenuItem != null;
		if (ready) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressWhenReady = !ready;
	}

	private void stopRefreshAnimation() {
		// Also clears progressWhenReady, so a menu built later does not restart the animation.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	protected void onUserLeaveHint()  {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent broadcastIntent) {
			
		}
	}
}
