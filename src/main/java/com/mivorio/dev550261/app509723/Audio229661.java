/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService and download
 * caching through a bound AudioCacheService. onCreate either builds the playlist at once from
 * resource arrays or asks Audio229661_PlaylistManager to load a saved one, and the result comes
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and registers
 * the receivers, and onStop unbinds and unregisters them. The playlist and audioService fields are
 * shared by almost every method, and isPlayingPlaylist gates most player UI updates, so a service
 * playing some other list leaves this screen idle. Setting a ringtone runs in a fixed order:
 * write-settings access, then storage permission, then SetRingtoneService. Track info uses dialog
 * 3 while it fetches and dialog 2 to show the result.
 */
package com.mivorio.dev550261.app509723;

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
import android.content.res.AssetFileDescriptor;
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
import android.view.SubMenu;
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

public class Audio229661 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Set only by onToolbarSwatchReady when a real swatch arrives, and used there as the
	 * background of the music controls.
	 */
	private int swatchColor;
	/**
	 * Last text given to setTrackTitle. It is stored even when the title view is not found, so
	 * onSaveInstanceState can keep it. Several branches compare it against the no_track string to
	 * decide whether a real title is on screen.
	 */
	private String statusText;
	/**
	 * Null until playerConnection connects, and set back to null in onDestroy. Nearly every
	 * control path checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheServiceBound means connected; cacheBinding means bindService has been called. onStop
	 * unbinds when either is set, so a bind still in progress is also released.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBinding;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created on each cache-service connection and cancelled in onStop. Its result only triggers a
	 * list redraw.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by fillTrackInfo and by the file-tag listener in
	 * onPrepareDialog. onPrepareDialog reads them for dialog 2, and they go through the saved
	 * instance state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. It is saved under "GettingTrackInfo", and onCreate
	 * treats its presence on restore as a fetch in progress.
	 */
	AudioItem pendingItem;
	/**
	 * Fetch task for track info. It is cancelled from the progress dialog's cancel listener and in
	 * onDestroy, and cleared once its result is shown.
	 */
	Cancelable infoTask;
	/**
	 * Compared by isNewHtml. A live stream whose url equals this value gets an empty info record
	 * without a download. It is kept across recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager service must expand. This
	 * decides whether the refresh action, playlist saving in onStop and ad refresh in onRestart
	 * apply.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshList or the service connection to start track 0 once both a playlist and the
	 * service exist. onCreate clears it.
	 */
	private boolean playFirstOnConnect;
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Menu item that shows expansion progress as an expanded action view. It is null while the
	 * menu is not built or the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when progress should show but refreshItem does not exist yet. onCreateOptionsMenu then
	 * starts the progress once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; otherwise onCreateOptionsMenu removes it.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is on screen. Both of its dismiss paths clear it, and it decides whether
	 * onSaveInstanceState records the scroll offset.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheController pendingLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Stays -1 until onCreate fills it from AccentColors.getDefault. Share text falls back to the
	 * name for this id when there is nothing else to share.
	 */
	int brandId = -1;
	/**
	 * Both pending fields use -1 for "nothing pending". They carry a ringtone request across the
	 * asynchronous settings screen, confirmation dialog and permission callbacks.
	 * pendingRingtoneType holds the playlist index passed in, not a RingtoneManager type.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint for toolbarColor and indicatorColor. applyToolbarTheme replaces both whenever
	 * the toolbar theme or a swatch accent resolves.
	 */
	private int toolbarColor = -536870913;
	private int indicatorColor = -536870913;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = false;
	private boolean shareMenuVisible = false;
	/**
	 * Phase of the pause blink. Each blinker run shows the time when it is true and hides it when
	 * false, then flips it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity on its thread. Fetch callbacks post dialog and view work through
	 * it.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation captured once in onCreate.
	 */
	private int rotation = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. The
	 * first place where both playlist and service exist consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These codes serve as runtime-permission request codes and also select which RingtoneManager
	 * type applyRingtone receives.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;

	/**
	 * "Audio".toLowerCase() gives "audio", so this always returns "audio_event".
	 */
	private static String getAnalyticsAction()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds share text for a track. A null item, or an item with neither title nor uri, gives an
	 * empty text. A missing title falls back to the bare uri with no details added. With a title,
	 * details go in brackets: title "Song", album "A", no artist, year "1999" gives "Song (A,
	 * 1999)". A shareable uri is then appended after a space. The result is passed through the
	 * listening_to format, or is empty when there is no title or uri.
	 */
	private String describeTrack(AudioItem item)
	{
		String text;
		if (item == null)
		{
			text = "";
		}
		else
		{
			text = item.title;
			if (text == null || text.length() <= 0)
			{
				String url = item.url;
				if (url == null || url.length() <= 0)
					text = "";
				else
					text = item.url;
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);

				if (haveAlbum || haveArtist || haveYear)
				{
					text += " (";
					if (haveAlbum)
					{
						text += album;
						if (haveArtist)
							text += ", " + artist;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveArtist)
					{
						text += artist;
						if (haveYear)
							text += ", " + year;
					}
					else if (haveYear)
					{
						text += year;
					}
					text += ")";
				}
				if (item.isUrlShareable())
				{
					// In this branch text starts with a non-empty title, so the separating space
					// is always added before the uri.
					if (text.length() > 0)
						text += " ";
					text += item.url;
				}
			}
		}
		return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
	}

	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			int id = v.getId();

			// The play button first hands this activity's playlist to the service, so the play
			// intent's index refers to this list. With no playlist the index sent is 0.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					// Player type 0 is set on the service object and also sent as an extra, so
					// both the bound call and the intent path agree.
					audioService.playerType = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getAnalyticsAction();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this list, the service moves to the previous track
				// itself. When it is not, only the local cursor moves and the rows are redrawn so
				// the highlight follows; nothing starts playing.
				if (isPlayingPlaylist())
				{
					final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					this.startService(intent);
				}
				else if (playlist != null)
				{
					// MANUAL tells Playlist.next that the user asked to skip, which Playlist may
					// handle differently from reaching the end of a track.
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as "on" here, so one tap always switches
				// to the other state and updates the saved preference.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Any
				// other value is left unchanged.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The pending fields are set first because every asynchronous exit (dialog buttons, dialog
	 * cancel, onRequestPermissionsResult) reads or clears them. If storage access is already
	 * granted, the ringtone is applied at once and the pending state is cleared.
	 */
	private void ensureStoragePermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		int perm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (perm != PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale is due, a confirmation dialog comes before the system
			// request. Without that, the system request goes out directly with the same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code comes from the pending field, not the method
							// argument, so it matches whatever action is pending when the user
							// presses OK.
							ActivityCompat.requestPermissions(Audio229661.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Maps each request code to its RingtoneManager type. An unknown code does nothing but
			// still clears the pending state below.
			switch (requestCode)
			{
			case REQUEST_SET_RINGTONE:
				this.applyRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION:
				this.applyRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM:
				this.applyRingtone(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio229661_activity_title);

		// Inflates the playback controls into the stub. If inflation yields nothing, the stub is
		// hidden so no empty space is left.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Buttons are looked up only when not yet cached. updatePlayPauseButtons uses the same
		// lazy lookup, so either may run first.
		if (playButton == null)
			playButton = (ImageButton)this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The recycler must exist in the audio_main layout; the calls that follow would throw if
		// it were missing.
		trackList = (RecyclerView)this.findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (brandId == -1)
			brandId = AccentColors.getDefault(this);

		// On recreation, dialog and title state come back from the bundle. restoredTrackInfo
		// becomes true only when an info fetch was in progress, which later forces a playlist
		// reload with no age limit.
		final Bundle extras = savedInstanceState;
		boolean restoredTrackInfo = false;
		if (extras != null)
		{
			showingTrackInfo = extras.getBoolean("ShowingTrackInfo");
			lastBadHtml = extras.getString("LastBad7Html");

			pendingItem = (AudioItem) extras.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoredTrackInfo = true;

			trackInfoTitle = extras.getString("TrackInfoTitle");
			trackInfoAlbum = extras.getString("TrackInfoAlbum");
			trackInfoArtist = extras.getString("TrackInfoArtist");
			trackInfoYear = extras.getString("TrackInfoYear");
			trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
			trackInfoDescription = extras.getString("TrackInfoDescription");
			this.trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);
			statusText = extras.getString("StatusText");
			if (statusText != null)
				this.setTrackTitle(statusText);

			progressWhenReady = extras.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = extras.getBoolean("NeedRefreshAction");
			playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = this.getIntent();
		if (intent != null)
		{
			// -1 means no auto-play request. The boolean extra is read but its value is not
			// stored.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstOnConnect = false;
		// When the manager is not already loading, an expandable list is loaded from its JSON file
		// in the background; PlaylistManagerReceiver handles the outcome, and PLAYLIST_NOT_LOADED
		// leads to expandPlaylist. A non-expandable list is built here from resource arrays, with
		// the saved shuffle and repeat modes, and shown at once.
		if (!Audio229661_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio229661_track_types, R.array.Audio229661_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Reload a day-old playlist unless track info is being restored
				long maxAge = (!this.showingTrackInfo && !restoredTrackInfo) ? 86400000L : 0L;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. A max age of 0 is passed while
				// track info is showing or being restored.
				final Intent loadIntent = new Intent("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.action.LOAD", null, this, Audio229661_PlaylistManager.class);
				loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Audio229661_playlist.json");
				loadIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				this.startService(loadIntent);
			}
			else
			{
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio229661/playlist_509723_550261_229661";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio229661_track_files, R.array.Audio229661_track_titles, R.array.Audio229661_track_descriptions, R.array.Audio229661_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				this.refreshList();
			}
		}
		else
		{
			// The manager is already loading, so nothing new is started. The flags are only
			// recomputed on a fresh start, since a recreated activity got them from the bundle. An
			// expansion in progress turns the refresh progress back on.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio229661_track_types, R.array.Audio229661_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio229661_PlaylistManager.isExpanding(this))
				this.updateRefreshItem();
		}

		// Volume keys on this screen adjust the music stream instead of the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

		final WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 asks applyToolbarTheme to take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies an accent.
		this.applyToolbarTheme(-1);
	}

	/**
	 * The adapter is created once and later only given the new playlist, so scroll position and
	 * row views survive reloads. The list then scrolls to the "listIndex" row written by
	 * savePlaybackState. Any pending auto-play runs only once the service is bound.
	 */
	private void refreshList()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio229661));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			final SharedPreferences faves = this.getPreferences(MODE_PRIVATE);
			if (faves != null)
			{
				final int listIndex = faves.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}

			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					// Auto-play never interrupts a track that is playing. It runs when the service
					// is stopped, or paused on a different list. Example: autoPlayTrack 3 with the
					// service paused on another playlist plays track 3; with the service playing,
					// nothing starts, but the request is still reset to -1.
					boolean fileInService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !fileInService))
						this.playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect)
				{
					boolean fileInService = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !fileInService))
						this.playTrack(0);
					playFirstOnConnect = false;
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int index)
	{
		// Negative positions come from rows without a valid adapter position and are ignored.
		if (index < 0)
			return;
		this.playTrack(index);
		getAnalyticsAction();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries its action in the group id and the track position in the item id;
	 * onContextItemSelected reads both back. The ringtone entry also needs telephony, and the
	 * notification, alarm and share entries depend on their enable flags.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				final AudioItem track = playlist.getItem(position);
				if (track != null)
				{
					menu.setHeaderTitle(track.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isPhoneCapable())
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the playlist position. An id of -1 is not one of these entries and goes
		// straight to the superclass.
		final int index = item.getItemId();
		if (index != -1)
		{
			final int groupId = item.getGroupId();
			// Group 6 only records the item and shows progress dialog 3. The fetch itself starts
			// in onPrepareDialog, and its result opens dialog 2.
			if (groupId == 6)
			{
				// Track info
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						this.pendingItem = selectedItem;
						showDialog(3);
					}
				}
				return true;
			}

			Intent shareIntent;
			switch (groupId)
			{
			// Ringtone, notification and alarm all go through two steps. If the app may not change
			// system settings, the settings screen comes first and onActivityResult resumes with
			// the storage check. Otherwise the storage check runs at once.
			case 1:
				// Ringtone
				if (this.ringtoneEnabled)
				{
					if (this.canWriteSettings())
					{
						ensureStoragePermission(REQUEST_SET_RINGTONE, index);
					}
					else
						this.requestWriteSettingsPermission(REQUEST_SET_RINGTONE, index);
					return true;
				}
				break;

			case 2:
				// Notification sound
				if (this.notificationEnabled)
				{
					if (this.canWriteSettings())
					{
						ensureStoragePermission(REQUEST_SET_NOTIFICATION, index);
					}
					else
						this.requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, index);
					return true;
				}
				break;

			case 3:
				// Alarm sound
				if (this.alarmEnabled)
				{
					if (this.canWriteSettings())
					{
						ensureStoragePermission(REQUEST_SET_ALARM, index);
					}
					else
						this.requestWriteSettingsPermission(REQUEST_SET_ALARM, index);
					return true;
				}
				break;

			case 4:
				// Share
				if (this.shareEnabled)
				{
					shareIntent = null;
					if (playlist != null)
					{
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null)
						{
							// When describeTrack yields nothing, the share text names the brand
							// from brandId instead, so the share intent always has text.
							String text = describeTrack(selectedItem);
							if (text.length() == 0)
								text = this.getString(R.string.listening_to, AccentColors.getName(this, brandId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
						return true;
					}
				}
				break;

			// Group 11 downloads and then plays. The play intent is wrapped in a PendingIntent
			// that the cache service fires when the download ends. It carries the playlist id, the
			// manager's action prefix and a PendingIntent for reloading the playlist file, so the
			// service can rebuild the list even if this activity is gone.
			case 11:
				// Download, then play
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from IdGenerator, so an
						// earlier auto-play or load PendingIntent is not reused for this one.
						final int playRequestCode = IdGenerator.next();
						final Intent playIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Audio229661_PlaylistManager.getActionPrefix());
						String title = selectedItem.title;
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
						final Intent loadIntent = Audio229661_PlaylistManager.createLoadIntent(this, "Audio229661_playlist.json");
						playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent autoPlayOp = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (autoPlayOp != null)
						{
							// A bound cache service is called directly; otherwise the same request
							// is sent as a DOWNLOAD intent that starts the service.
							if (cacheService != null)
							{
								cacheService.download(selectedItem.url, false, true, autoPlayOp);
							}
							else
							{
								final Intent cacheIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selectedItem.url);
								cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", autoPlayOp);
								this.startService(cacheIntent);
							}
							getAnalyticsAction();
							this.getActivityTitleForAnalytics();
							return true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;

			// Group 12 downloads without auto-play. As in group 11, live streams and non-cacheable
			// items are skipped.
			case 12:
				// Download
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.downloadWithoutAutoplay(selectedItem.url);
						}
						else
						{
							final Intent cacheIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selectedItem.url);
							cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
							this.startService(cacheIntent);
						}
						return true;
					}
				}
				break;

			// Cancelling needs a bound cache service; there is no intent fallback for it.
			case 13:
				if (playlist != null && cacheService != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.url);
						return true;
					}
				}
				break;

			case 14:
			case 15:
				// Play
				playTrack(index);
				getAnalyticsAction();
				this.getActivityTitleForAnalytics();
				return true;

			// Pause, stop and rewind act on the player only when the service holds this list and
			// the chosen row is its current track. Playback commands for any other row fall
			// through.
			case 16:
				// Pause
				if (audioService != null && playlist != null)
				{
					final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						this.startService(intent);
						return true;
					}
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null)
				{
					final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (playingThisPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						this.startService(intent);
						return true;
					}
				}
				break;

			// Rewinding the current track seeks to 0 and clears its saved progress. For another
			// row only the saved progress in the cache is reset to 0. In both cases the rows are
			// redrawn to show it.
			case 18:
				// Rewind to the start
				if (audioService != null && playlist != null)
				{
					final boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean changed = false;
					if (playingThisPlaylist && playlist.isCurrentIndex(index))
					{
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemProgress(playlist.getItemUrl(index), 0);
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemProgress(playlist.getItemUrl(index), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				// Delete
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(selectedItem.url);
						}
						else
						{
							final Intent cacheIntent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", selectedItem.url);
							this.startService(cacheIntent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			// A known group whose conditions failed still returns true, so the menu selection
			// counts as handled and nothing else reacts.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Before Android 6.0 apps need no separate grant to write system settings, so this always
	 * returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean haveWritePermission = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			haveWritePermission = Settings.System.canWrite(this);
		return haveWritePermission;
	}

	/**
	 * Activity-result code for the system write-settings screen, separate from the permission
	 * codes 1 to 3.
	 */
	static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Opens the write-settings screen for this package only after the user confirms. The pending
	 * request survives the trip and is resumed in onActivityResult; declining or cancelling clears
	 * it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = index;
		showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
					Audio229661.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQUEST_WRITE_SETTINGS:
			// The screen returns no useful result code, so the grant is checked again directly. On
			// success the storage step runs with the saved request; otherwise the pending request
			// is dropped.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					ensureStoragePermission(pendingRequestCode, pendingRingtoneType);
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The track must exist, must not be a live stream, and for a ringtone the device must have
	 * telephony. SetRingtoneService gets the item, the playlist folder and the RingtoneManager
	 * type, and does the copying and registering itself.
	 */
	private void applyRingtone(int index, int type)
	{
		final String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPhoneCapable()
	{
		final TelephonyManager telMgr = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as capable, so only a reported PHONE_TYPE_NONE
		// blocks ringtone options.
		return (telMgr == null || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
	{
		// One listener serves both buttons; callers tell OK from Cancel by the button id. Cancel
		// via back or outside touch goes to the separate cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).setOnCancelListener(cancel).create().show();
	}

	private String getRingtoneTypeName(int type)
	{
		String typeName;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types used by applyRingtone are valid; any other
			// value throws.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * A true argument only counts when the service holds this playlist, so another list's playback
	 * never shows the pause button here. Exactly one of play and pause is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playing)
			playing = this.isPlayingPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			// Every broadcast is ignored unless the service holds this activity's playlist, so
			// another screen's playback cannot change these controls.
			if (!isPlayingPlaylist())
				return;
			if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(intentAction))
			{
				final String stateName = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
				intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
				// The state extra must be the name of a PlaybackState constant; valueOf throws for
				// anything else.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				// On stop the seek bar is found again if needed, since onStop clears the cached
				// reference. A real title is blanked, but the no_track text is left in place.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// While paused the current time blinks. Preparing, Stopped and Playing all stop
				// the blinking and restore the time.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				default:
					break;
				}
				// Rows show per-track playback state, so every state change redraws the list.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (seekBar != null)
				{
					// The position uses the same units as the service duration that updateControls
					// sets as the seek bar maximum.
					final int newPosition = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormat.format(newPosition));
				}
			}
			else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A real text that arrives after the service has
				// stopped, while a real title is shown, blanks the title instead.
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlaying = "";
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(intentAction))
			{
				final String errorMsg = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
				if (errorMsg != null)
					setTrackTitle(errorMsg);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			if ("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(intentAction))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String intentAction = intent.getAction();
			if ("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				Playlist file;
				// sameFile is computed before the playlist is replaced. It is true when a service
				// exists and either holds no playlist or holds the old one. Example: service bound
				// with no playlist gives true; service playing an unrelated list gives false, and
				// that list is then not replaced.
				boolean sameFile = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				file = Audio229661_PlaylistManager.getCurrentPlaylist();
				if (file != null)
				{
					playlist = file;
					// The saved shuffle and repeat preferences override whatever modes the loaded
					// file carried.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// The loaded list is saved back right away, through the manager's
					// current-playlist slot.
					savePlaylist();
					if (sameFile)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateControls();
					if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// With no saved file, the list is rebuilt from the resource arrays by expanding it
				// in the background.
				expandPlaylist();
			}
			else if ("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				Playlist file;
				boolean sameFile = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				file = Audio229661_PlaylistManager.getCurrentPlaylist();
				if (file != null)
				{
					// Same handover as after loading, but no save here: the expand request asked
					// the manager to save after expanding. The refresh progress is hidden whether
					// or not a playlist came back.
					playlist = file;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (sameFile)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshItem();
			}
			else if ("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
			{
			}
			else if ("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				final String statusString = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus name. Only an expansion error
					// changes the UI, by stopping the refresh progress.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * If the service holds a list that matches the activity's current one, the new file is handed
	 * over as is. If it holds a different list that is not the same playlist, nothing changes.
	 * Otherwise the service's current track stays selected in the new file: the service's index is
	 * kept while its item is still the current item, else the item is searched for, then its url.
	 * Example: service index -1 and its current item at position 5 of the new file gives index 5.
	 */
	private void adoptPlaylist(Playlist file)
	{
		if (audioService != null && file != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.isLoggingEnabled();
				if (!servicePlaylist.matches(playlist))
				{
					if (!servicePlaylist.isSameAs(file))
						return;
					int pos = servicePlaylist.getCurrentIndex();
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem()))
					{
						// Find the service's current item in the new playlist
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							pos = file.indexOf(currentItem);
							if (pos == -1)
							{
								pos = file.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							pos = -1;
						}
					}
					if (file.isValidIndex(pos))
						file.setCurrentIndex(pos);
				}
				// The file takes the service's playback state so the rows draw the right playing
				// or paused mark.
				file.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(file);
			audioService.playerType = 0;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reconciles cache records with the files on disk and with the player's state, off the main
	 * thread. The activity field must be set before execute. It returns true when any record
	 * changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio229661 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updated = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both flags are read once per run, not per item.
				final boolean allowCaching = NetworkState.isStorageAvailable();
				final boolean allowDownloads = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, AudioItem.empty() stands in for the
					// current item, so the per-item checks compare against it.
					final AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int position = 0, count = activity.playlist.size(); position < count && !this.isCancelled(); ++position)
					{
						final AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							final String itemUrl = item.url;
							final boolean itemIsCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isLoaded(itemUrl))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.available)
								{
									// A file counts as cached only when storage is usable, the
									// record names a file and that file exists under the cache
									// path. An available record without its file is marked
									// unavailable.
									boolean isCached = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!isCached)
									{
										activity.cacheService.setItemAvailable(itemUrl, false);
										updated = true;
									}
								}
								else
								{
									CacheItem.CacheState cacheState = cacheItem.state;
									// A DOWNLOADED record that is not yet available becomes
									// available when its file exists, and is reset to NONE when it
									// does not.
									if (cacheState == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isCached = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
										if (isCached)
										{
											activity.cacheService.setItemAvailable(itemUrl, true);
										}
										else
										{
											activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only with a connection, and only
								// if cacheable and not live streams. PLAYING or STREAMING marks
								// left on anything but the service's current item are set to
								// STOPPED.
								if (allowDownloads && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadWithoutAutoplay(item.url);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!playingPlaylist || !itemIsCurrent)
									{
										activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// The current item's record always follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other player
							// state the record is left alone and the loop moves on.
							if (playingPlaylist && itemIsCurrent)
							{
								AudioCacheService cache = activity.cacheService;
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else if (activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								cache.setItemStatus(itemUrl, state);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without a bound player only the file-presence checks run; queued downloads
					// and playback marks are not touched.
					for (int position = 0, count = activity.playlist.size(); position < count && !this.isCancelled(); ++position)
					{
						final AudioItem item = activity.playlist.getItem(position);
						if (item != null)
						{
							final String itemUrl = item.url;
							if (activity.cacheService.isLoaded(itemUrl))
							{
								final CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.available)
								{
									boolean isCached = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
									if (!isCached)
									{
										activity.cacheService.setItemAvailable(itemUrl, false);
										updated = true;
									}
								}
								else
								{
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED)
									{
										boolean isCached = allowCaching && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
										if (isCached)
										{
											activity.cacheService.setItemAvailable(itemUrl, true);
										}
										else
										{
											activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cache = activity.cacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object boolValue)
		{
			final boolean updated = ((Boolean)boolValue).booleanValue();
			// A cancelled task, such as one cancelled in onStop, does not redraw, and neither does
			// a run that changed nothing.
			if (!this.isCancelled() && updated)
			{
				if (activity.trackList != null)
				{
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private boolean isNewHtml(String html)
	{
		// Returns false for null and for the url recorded in lastBadHtml; every other string
		// counts as new.
		return (html != null && !html.equals(lastBadHtml));
	}

	private void stopBlinking()
	{
		// The time view is made visible again, so a blink that ended on its hidden phase does not
		// leave the time hidden.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * Refreshes the seek bar and time from the service. It posts itself again after 1000 ms only
	 * while the service is playing, so the polling stops on its own after pause or stop. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int value;
					value = audioService.getPosition();
					if (value != -1)
					{
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormat.format(value));
					}
					else
					{
						seekBar.setProgress(value);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// SHUFFLE keeps the current icon and tints it with the toolbar color. SEQUENTIAL and
			// any other mode reset the icon and tint it with the indicator color.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The local list is shuffled when shuffle is turned on. The service's list gets the new mode
	 * too, but it is only reshuffled when its order differs from the local list, so a list that
	 * already matches keeps its order. The mode is committed to "PLAYLIST_MODE", and a non-empty
	 * message is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!servicePlaylist.hasSameOrder(playlist))
						servicePlaylist.shuffle();
				}
				else
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			// The repeat icon and its tint mark the mode: repeat-one for ONE_TRACK, the plain icon
			// tinted with the toolbar color for ALL_TRACKS, and the plain icon with the indicator
			// color when off.
			switch (repeatMode)
			{
			case OFF:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service, the local playlist, the indicator and the "REPEAT_MODE" preference are all
	 * updated, so loadRepeatMode returns the new mode afterwards.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setCurrentTimeText(String text)
	{
		// Time and title views are looked up lazily and cached; onStop clears some of these caches
		// so a new lookup happens after restart.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The index is set on the playlist first, then the track is read through the adapter. A null
	 * item starts nothing. Clearing trackTitleView makes updateControls write the service's
	 * now-playing text again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		if (adapter != null)
			item = (AudioItem)adapter.getItem(index);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoPlay(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
				this.startService(intent);
				trackTitleView = null;
				// If the service is not bound yet, the play intent is also used to bind. Once
				// connected, onServiceConnected refreshes the controls; a bound service refreshes
				// them here.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				}
				else
				{
					this.updateControls();
				}
			}
		}
	}

	/**
	 * The seek bar is looked up again on each call. When the service holds this list, the bar is
	 * enabled and uses the track duration as its maximum, progress polling starts while playing,
	 * and user drags seek only if the list is still current. Otherwise every control is reset to
	 * its idle state and the rows are redrawn.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced with the now-playing text only when the cached view
					// was cleared or no real title is shown, so an error or custom text set
					// earlier stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int msecsPlayed = audioService.getPosition();
					if (msecsPlayed != -1)
					{
						seekBar.setProgress(msecsPlayed);
						setCurrentTimeText(TimeFormat.format(msecsPlayed));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					msecsPlayed = audioService.getDuration();
					if (msecsPlayed != -1)
						setTotalTimeText(TimeFormat.format(msecsPlayed));
					else
						setTotalTimeText("0:00");
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so rapid mode changes replace its text instead of stacking
			// several toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding guards use both flags, so a bind started in playTrack is not repeated here. The
		// START action with player type 0 creates the service if needed without starting a track.
		if (!serviceBound)
		{
			if (!serviceBinding)
			{
				serviceBinding = true;
				final Intent intent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound && !cacheBinding)
		{
			cacheBinding = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only when their field is null. onStop unregisters them and
		// nulls the fields, so each start registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
		}
		if (setRingtoneReceiver == null)
		{
			final IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
		}
		if (playlistManagerReceiver == null)
		{
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
		}
		// Controls are brought up to date at once; if the service is not bound yet, they show the
		// idle state until onServiceConnected updates them.
		this.updateControls();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio229661_PlaylistManager.isSaving(this) && !Audio229661_PlaylistManager.isExpanding(this))
			savePlaylist();
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers binds still in progress, and the flags are cleared so onStart
		// binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound || cacheBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so later lookups find them again.
		trackTitleView = null;
		seekBar = null;
		stopBlinking();
		hideRefreshItem();
	}

	private void savePlaylist()
	{
		// The manager takes the playlist from its static slot, so the slot is filled before the
		// SAVE intent starts the service.
		final Intent intent = new Intent("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.action.SAVE", null, this, Audio229661_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Audio229661_playlist.json");
		Audio229661_PlaylistManager.setCurrentPlaylist(playlist);
		this.startService(intent);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any info fetch so its callback does not try to show dialogs after the activity
		// is gone.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return this.getString(R.string.Audio229661_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only updated from the dialog while it is showing; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle store)
	{
		super.onRestoreInstanceState(store);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set during configuration-change retention and cleared again in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * The manager's slot is seeded with an empty playlist carrying this list's name, id and saved
	 * modes, and the expand request names the resource arrays to fill it from and the file to save
	 * to afterwards. The refresh progress shows until PLAYLIST_EXPANDED or an expansion error
	 * arrives.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev550261.app509723.Audio229661.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio229661_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio229661/playlist_509723_550261_229661";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.id = this.getClass().getName();
		Audio229661_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Audio229661_track_files);
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio229661_track_titles);
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio229661_track_descriptions);
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio229661_track_types);
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Audio229661_playlist.json");
		intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		updateRefreshItem();
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// Stores the first fully visible row, or 0 when none is, for refreshList to scroll
			// back to. The playback state name and current index are also stored when a playlist
			// exists.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			final SharedPreferences faves = this.getPreferences(MODE_PRIVATE);
			if (faves != null)
			{
				SharedPreferences.Editor editor = faves.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The stored name must be a RepeatMode constant; valueOf throws otherwise. The playlist,
	 * service and OFF fallbacks only apply when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null && playlist != null)
		{
			repeatMode = playlist.repeatMode;
		}
		else if (repeatMode == null && audioService != null)
		{
			repeatMode = audioService.getRepeatMode();
		}
		else if (repeatMode == null)
		{
			repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same as loadRepeatMode but for shuffle: the stored name defaults to SEQUENTIAL and must be a
	 * ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		if (shuffleMode == null && playlist != null)
		{
			shuffleMode = playlist.shuffleMode;
		}
		else if (shuffleMode == null && audioService != null)
		{
			shuffleMode = audioService.getShuffleMode();
		}
		else if (shuffleMode == null)
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private boolean isPlayingPlaylist()
	{
		// True only when the service is bound and holds this same playlist. Controls, receivers
		// and auto-play decisions all depend on this check.
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	private void updateRefreshItem()
	{
		// If the menu item does not exist yet, the request is remembered, and onCreateOptionsMenu
		// starts the progress once the item is found.
		boolean waitToStart = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			waitToStart = false;
		}
		progressWhenReady = waitToStart;
	}

	private void hideRefreshItem()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Shuffle and repeat modes live in this named file. List position and playback state go to
	 * getPreferences, a separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		return this.getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case REQUEST_SET_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				applyRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Ads are only refreshed on restart for expandable playlists.
		if (this.playlistExpandable)
			AdManager.refresh();
	}

	// Toggles the current time display while playback is paused
	private RepeatingTask blinker = new RepeatingTask(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// INVISIBLE keeps the time's layout space, so the controls do not shift while it
				// blinks.
				currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned to the action bar with its icon when shareMenuVisible is set,
		// and removed otherwise.
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefreshAction is set. A progress request that came
		// before the menu existed starts as soon as the item is found.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				updateRefreshItem();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				// Checks the radio entries that match the saved modes each time the menu opens, so
				// they agree with changes made through the indicator buttons.
				item = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				item = subMenu.findItem(repeatId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// eventSent false hands the item to the superclass. The repeat entries do nothing without
		// a playlist, and the shuffle entries always pass through after acting.
		boolean eventSent = true;

		switch (item.getItemId())
		{
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getAnalyticsAction();
			this.getActivityTitleForAnalytics();
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
			else
				eventSent = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else
				eventSent = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else
				eventSent = false;
			break;

		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			eventSent = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			eventSent = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				this.startService(intent);
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.share:
			String shareText = "";
			// Share text comes from the service's current track and, if shareable, its url.
			// Otherwise it comes from describeTrack on this list's current item, and as a last
			// resort from the brand name, so the text is never empty.
			if (audioService != null && audioService.hasTrack())
			{
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isUrlShareable())
				{
					if (shareText.length() > 0)
						shareText += " ";
					shareText += currentItem.url;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = describeTrack(playlist.getCurrentItem());
			}
			if (shareText.length() == 0)
				shareText = this.getString(R.string.listening_to, AccentColors.getName(this, brandId));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			break;

		default:
			eventSent = false;
			break;
		}
		if (!eventSent)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Track info
			if (this.showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : this.getString(R.string.track_has_no_title));

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog's layout has
							// measured the description; scrolling earlier could have no effect.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Fetching track info
			final AudioItem gettingItem = pendingItem;
			if (gettingItem != null)
			{
				// Live streams fetch remote status with RemoteInfoTask, unless the url equals
				// lastBadHtml; then an empty info record is shown at once without a download.
				if (gettingItem.type.isLiveStream())
				{
					if (isNewHtml(gettingItem.url))
					{
						pendingItem = gettingItem;
						RemoteInfoTask.DownloadListener listener = new RemoteInfoTask.DownloadListener()
						{
							@Override
							public void onInfoDownloaded(ShoutcastInfo data)
							{
								showTrackInfo(gettingItem, data);
							}
						};
						RemoteInfoTask shoutcastTask = new RemoteInfoTask(listener);
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[] { gettingItem.url });
					}
					else
					{
						showTrackInfo(gettingItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingItem = gettingItem;
					// Callbacks post their dialog work to mainHandler, so removeDialog and
					// showDialog run on the thread that created the handler.
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfoReceived(final TrackInfo data)
						{
							// As showTrackInfo, with the tags read from the file in place of the
							// blank artist, album and year.
							infoTask = null;
							pendingItem = null;
							if (mainHandler != null)
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										fillTrackInfo(gettingItem, null);
										trackInfoArtist = data.artist;
										trackInfoAlbum = data.album;
										trackInfoYear = data.year;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
						}
					};
					if (gettingItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						Audio229661.this.infoTask = assetTask;
						try
						{
							String path = gettingItem.url;
							// Asset paths are prefixed with the playlist folder when one is set.
							// Example: folder "music" and url "a.mp3" open "music/a.mp3".
							final String subDir = (Audio229661.this.playlist != null) ? Audio229661.this.playlist.folder : null;
							if (subDir != null && !"".equals(subDir))
								path = subDir + "/" + path;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (mainHandler != null)
								mainHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
									}
								});
						}
					}
					else
					{
						// Items that are neither assets nor live streams are read by FileInfoTask
						// from their url.
						FileInfoTask fileTask = new FileInfoTask(listener);
						Audio229661.this.infoTask = fileTask;
						fileTask.execute(new String[] { gettingItem.url });
					}
				}
			}
			else
			{
				// With no item to fetch, progress dialog 3 is removed right away.
				if (mainHandler != null)
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater factory;
		switch (id)
		{
		case 2:
			// Track info
			factory = LayoutInflater.from(this);
			// The inflated view is kept in a field so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;

		case 3:
			// Fetching track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the fetch and clears its state, so a late
			// result cannot open dialog 2.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * When the service holds the same playlist, the activity takes the service's object, so both
	 * share one instance. When the service has no playlist or an empty one, it is given this
	 * activity's. A different non-empty playlist is left alone. A pending auto-play then starts
	 * under the same stopped/paused checks that refreshList makes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				}
				// canAutoPlay is evaluated after the handover above. A paused service that was
				// just given this list therefore counts as holding the same list and is not
				// restarted.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect)
				{
					if (canAutoPlay)
					{
						playTrack(0);
					}
					playFirstOnConnect = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; audioService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The cache service switches to "audio_cache.dat" and loads "Audio229661_cache.dat"
			// before the sync task starts, so the task reads the loaded records.
			cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadIfNotMissing("Audio229661_cache.dat");
			// activity is set before execute, because doInBackground reads the playlist and
			// services through it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio229661.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	private void fillTrackInfo(AudioItem item, ShoutcastInfo data)
	{
		String info;
		// ShoutcastInfo.empty() is compared by reference, so the shared empty record means "no
		// stream data". With data, a song title goes below the item title after a blank line, for
		// example "Radio", blank line, "Tune". The five status lines follow, one per line.
		if (data != null && data != ShoutcastInfo.empty())
		{
			final String lineSeparator = System.getProperty("line.separator");
			if (data.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + data.getSongTitle();
			else
				trackInfoTitle = item.title;
			info = getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, Integer.valueOf(data.currentListeners), Integer.valueOf(data.uniqueListeners)) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(data.peakListeners)) + lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(data.maxListeners)) + lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(data.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		// Artist, album and year are blanked, so a live stream's info dialog shows only title,
		// stream status and description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showTrackInfo(final AudioItem item, final ShoutcastInfo data)
	{
		// The fetch state is cleared straight away; the dialog swap itself is posted to
		// mainHandler.
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, data);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accent)
	{
		// A swatch of -1 means none was found, so the controls keep their background. The accent
		// still goes to applyToolbarTheme.
		if (swatch != -1)
		{
			this.swatchColor = swatch;
			LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.swatchColor);
			}
		}
		this.applyToolbarTheme(accent);
	}

	private void applyToolbarTheme(int toolbarColor)
	{
		// -1 takes the text color of the toolbar theme. If that theme attribute is missing,
		// toolbarColor keeps its previous value.
		if (toolbarColor == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				toolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.toolbarColor = toolbarColor;
			}
		}
		else
			this.toolbarColor = toolbarColor;

		// The indicators use the theme's accent color when the toolbar theme resolves, and
		// otherwise the toolbar color.
		indicatorColor = this.toolbarColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			indicatorColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarColor);
		}

		// Every playback control and time label is tinted to match, so the bar stays readable on
		// the chosen background.
		ImageView playButton = (ImageView)this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(this.toolbarColor);
		TextView currentTime = (TextView)this.findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(this.toolbarColor);
		ImageView seekPrev = (ImageView)this.findViewById(R.id.prev);
		if (seekPrev != null)
			seekPrev.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView seekNext = (ImageView)this.findViewById(R.id.next);
		if (seekNext != null)
			seekNext.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleMode = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleMode != null)
			shuffleMode.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatMode = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatMode != null)
			repeatMode.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView)this.findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(this.toolbarColor);
	}
}
