/*
 * Runs a radio track list screen that turns resource arrays, or a playlist file handled by
 * Radio197632_PlaylistManager, into a Playlist shown in a RecyclerView, and lets the user play it
 * through a bound AudioService. onCreate builds the playlist at once or asks the manager to load
 * it. onStart binds the audio and cache services and registers local receivers; onStop undoes each
 * of these steps. Broadcasts from the manager replace the playlist and sync it with the service,
 * and broadcasts from the service drive the title, time, play/pause buttons and blinking. The
 * context menu shows track info, sets a track as ringtone, notification or alarm after permission
 * checks, and shares it, while CacheSyncTask reconciles cache states in the background. The
 * playlist, the service reference, the pending sound request and the track-info fields are shared
 * by all these paths, and the track-info fields survive recreation through the saved instance
 * state.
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

/**
 * The activity is its own click listener for the player buttons and is passed three times to
 * PlaylistAdapter in refreshPlaylistView, as the adapter's context, track click listener and
 * context menu listener.
 */
public class Radio197632 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed dialogs; showDialog calls onCreateDialog the first time and
     * onPrepareDialog every time. DIALOG_PROGRESS is shown while track info is fetched and is then
     * replaced by DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids. Each entry's item id carries the playlist index and its group picks
     * the action in onContextItemSelected. onCreateTrackContextMenu adds only the ringtone,
     * notification, alarm, share and track-info groups, but onContextItemSelected handles every
     * group listed here.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_SELECTED = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Remembers a sound-setting request while a permission dialog or the system settings screen is
     * open; -1 means no request. Sound type 1, 2 and 3 map to ringtone, notification and alarm in
     * setSoundWithPermission, and the same value is used as the storage-permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingItemId = -1;
    /**
     * -1 means not chosen yet; onCreate replaces it with AccentColors.getDefault, and both share
     * paths use its name as fallback text.
     */
    int themeColor = -1;

    private LocalBroadcastManager broadcastManager;
    private int toolbarColor;
    private AudioService audioService;

    /**
     * True only for a fresh launch that did not come from a notification (set in onCreate);
     * cleared once an auto-play attempt is made with the service connected, so later playlist
     * refreshes do not restart playback.
     */
    private boolean autoPlayOnStart;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private boolean serviceBound = false;
    /**
     * serviceBinding is set before bindService so a second onStart cannot bind again before
     * onServiceConnected arrives; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBinding = false;
    private String statusText;
    private boolean retainingInstance;

    /**
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * refreshSpinning records that a refresh started before that item existed, so the menu can
     * start the indicator once created. Both are saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;

    /**
     * Whether the resource playlist needs the playlist manager, as decided by
     * Playlist.isExpandable in onCreate. When true, onStop saves the playlist and onRestart
     * refreshes ads.
     */
    private boolean playlistExpandable;

    // Tasks
    private CacheSyncTask cacheTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheController pendingLoader;

    // Dialog
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Contents of the track info dialog. They are kept in fields so onPrepareDialog can fill the
     * view and onSaveInstanceState can carry the open dialog across recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // In-progress long-running task
    AudioItem pendingItem;
    /**
     * The item whose info is being fetched and the cancellable fetch task. A saved pendingItem
     * makes onCreate treat a fetch as still in progress, and onDestroy or cancelling the progress
     * dialog cancels the task.
     */
    Cancelable pendingTask;

    // State
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    // Audio auxiliary service
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Each receiver is non-null exactly while it is registered with broadcastManager; onStart
     * creates and registers them and onStop unregisters them and sets them to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // View elements
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    /**
     * Default text and accent colors until applyThemeColors derives them from the toolbar theme or
     * the swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Gates for the context menu entries: onCreateTrackContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while its flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    private boolean titleVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that constructed it, the
     * main looper; used to move dialog work out of fetch callbacks.
     */
    private final Handler handler = new Handler();

    private int screenRotation = -1;

    /**
     * Index of the track to play once the audio service is connected, or -1.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;
    /**
     * Shared checker used by isParentReachable.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Builds the "listening to" share text for one item. Example: title "Song", artist "A", no
     * album, year "2001" gives "Song (A, 2001)"; with a shareable URI, a space and the URI follow.
     * When the title is empty the URI alone is used. A null track, or one with neither title nor
     * URI, yields an empty string.
     */
    private String describeItem(AudioItem track) {
        String message = "";
        if (track != null) {
            String title = track.title;
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            if (title != null && title.length() > 0) {
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With no artist, only what is present is joined: album "B" and year "1999" give
                // "Song (B, 1999)"; a year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Here the title is not empty, so a shareable url is joined after a single space.
                if (track.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.url;
                }
                message = title;
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    message = track.url;
                }
            }
        }
        // The joined text is wrapped in the listening_to string; callers treat an empty result as
        // "nothing to describe" and fall back to the accent color name.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Asks for storage access before handing a track to SetRingtoneService. When the permission is
     * missing it either shows a rationale dialog whose OK makes the request, or requests at once,
     * and returns; onRequestPermissionsResult then finishes the job using the pending fields. When
     * already granted, it maps the sound type to a RingtoneManager type and clears the request.
     */
    private void setSoundWithPermission(int soundType, int itemId) {
        pendingSoundType = soundType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the sound type (1, 2 or 3), which lets
                                // onRequestPermissionsResult pick ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Radio197632.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // showPermissionDialog wires this one listener to both OK and
                                // Cancel, so any button other than OK drops the pending request.
                                pendingSoundType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingItemId = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), positionListener, cancelListener);
            } else {
                // No rationale needed, so the system dialog is shown at once, with the sound type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
            return;
        }
        // Example: soundType 2 becomes RingtoneManager.TYPE_NOTIFICATION. Any other value does
        // nothing, but the pending request is still cleared below.
        switch (soundType) {
            case 1:
                setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                int notification = RingtoneManager.TYPE_NOTIFICATION;
                setTrackAsSound(itemId, notification);
                break;
            case 3:
                int alarm = RingtoneManager.TYPE_ALARM;
                setTrackAsSound(itemId, alarm);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingItemId = -1;
    }

    /**
     * Called from the info-fetch callbacks; clears the pending fetch and posts the dialog work to
     * the handler so removing the progress dialog and showing the info dialog happen on the main
     * looper.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // ShoutcastInfo.empty() is compared by identity and treated like null: no
                    // stream info, so only the item title is shown. With info, item "Jazz FM" and
                    // song "X" give a title of "Jazz FM", two line breaks, then "X".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = "";
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        // Shoutcast info
                        String shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tag fields, so artist, album and year are blanked and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; only a restored dialog keeps a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be
     * different objects, then persists it under PLAYLIST_MODE in the named preferences file that
     * getPlaylistMode reads first. commit writes synchronously. A null or empty message skips the
     * toast, as the options menu uses.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode through the service's own setter and onto the activity's playlist, then
     * persists it under REPEAT_MODE in the same named preferences file; the toast appears only for
     * a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The OK and Cancel buttons both get positiveListener, so that listener tells them apart by
     * the button constant; back or an outside tap goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
                                            DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, positiveListener);
        builder.setNegativeButton(android.R.string.cancel, positiveListener);
        builder.setOnCancelListener(cancelListener);
        final Dialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Shows pause instead of play only when the caller asks for the playing look and the service
     * holds this activity's playlist. Example: the service playing another screen's playlist
     * leaves play visible. The buttons are looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayButtons(boolean forPlaying) {
        boolean showLikePlaying = forPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showLikePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showLikePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url returns false, so onPrepareDialog shows the empty info dialog without any network
     * fetch, just as it does for a url that failed before.
     */
    private boolean isNewHtml(String html) {
        // True when there is text and it differs from the last one that could not be parsed.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * From Android M on, changing system sounds needs WRITE_SETTINGS, which is granted only on a
     * system settings screen. OK opens that screen for this package with request code 50;
     * onActivityResult then checks again and replays setSoundWithPermission. Any other choice, or
     * cancelling, drops the pending request.
     */
    private void requestWriteSettingsPermission(int soundType, int itemId) {
        pendingSoundType = soundType;
        pendingItemId = itemId;
        DialogInterface.OnClickListener positionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
                            startActivityForResult(intent, 50);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingSoundType = -1;
                pendingItemId = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                positionListener, cancelListener);
    }

    /**
     * One Toast instance is reused, so a new message replaces the one showing instead of queueing
     * behind it; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * textColor -1 means "derive from the toolbar theme"; if that theme attribute is missing, the
     * previous this.textColor is kept. The accent color is derived from the same themed context,
     * with the text color as fallback. Called from onCreate with -1 and from onToolbarSwatchReady
     * with the swatch color.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }
        // Tints play, pause and stop and colors the title and time views; views absent from the
        // layout are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView labelView = (TextView) findViewById(R.id.track_title);
        if (labelView != null) {
            labelView.setTextColor(this.textColor);
        }
        labelView = (TextView) findViewById(R.id.time_current);
        if (labelView != null) {
            labelView.setTextColor(this.textColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for ringtones, a device with telephony. The first failure shows a long toast;
     * otherwise SetRingtoneService receives the item, the playlist folder and the type.
     * describeSoundType throws for other types, and this method only receives the three
     * RingtoneManager constants.
     */
    private void setTrackAsSound(int itemId, int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(ringtoneType)), duration).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(ringtoneType)), duration).show();
        }
    }

    /**
     * Finds the time view lazily and does nothing if the layout has none.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor and reads the item through the adapter, so the list must already
     * have an adapter. Playback starts only when the service is connected; the service gets this
     * playlist and a play intent with the index.
     */
    private void playTrackAt(int itemId) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemId);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemId);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", itemId);
            startService(playIntent);

            // Clearing the reference makes updatePlayerUi look the view up again and write the
            // now-playing text, which it does only while the reference is null.
            trackTitleView = null;

            // When not yet bound, binding with the play intent lets onServiceConnected update the
            // UI; otherwise the UI is refreshed here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Stores the text in statusText so it survives recreation and so the Stopped handling can
     * compare it with the no_track placeholder.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Maps a RingtoneManager type to the label used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String describeSoundType(int soundType) {
        int res;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(res);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the full playlist from the resource arrays. A playlist
     * header (name, id = this class name, shuffle from preferences, repeat off) is handed over
     * through the static setter without fromResources, and the arrays, file name and save flag
     * travel as extras. The result comes back as PLAYLIST_EXPANDED, whose handler stops the
     * indicator started here.
     */
    private void expandPlaylist() {
        Intent m3uIntent = new Intent(
                "com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio197632_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio197632/radio_playlist_509723_550261_197632";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio197632_PlaylistManager.setCurrentPlaylist(builder.build());

        m3uIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio197632_track_files);
        m3uIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio197632_track_titles);
        int descriptionsResId = R.array.Radio197632_track_descriptions;
        m3uIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        int trackTypesResId = R.array.Radio197632_track_types;
        m3uIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesResId);
        // Same file name as LOAD in onCreate and SAVE in savePlaylist, so the expanded playlist is
        // what the next launch loads.
        m3uIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio197632_playlist.json");
        m3uIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(m3uIntent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, then restores
     * the scroll position saved by saveListState. With a connected service it handles auto-play
     * once: an explicit track index wins, otherwise track 0 when autoPlayOnStart is set. Without a
     * service the flags are left for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio197632));
        } else {
            // Refresh the existing adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play never interrupts: it starts only if the service is stopped, or is
                // paused on some other playlist.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * The saved preference wins; Enum.valueOf throws IllegalArgumentException for a stored name
     * that is not a ShuffleMode. Without a saved value it falls back to the playlist's mode, then
     * the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        String saved = (settings != null) ? settings.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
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

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it; -1 (no row
     * fully visible, as in an empty list) is stored as 0. getPreferences is this activity's own
     * file, separate from the named file used for modes.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is connected and holds a playlist isSameAs this one, whether audio is
     * playing, paused or stopped; every UI update and broadcast path below is gated on it.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())
        );
    }

    /**
     * Before Android M, WRITE_SETTINGS is granted at install time, so only M and later need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * False only when the telephony service reports PHONE_TYPE_NONE; if the service is not
     * available at all, a phone is assumed.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    /**
     * With the refresh item in place its action view is expanded at once; otherwise
     * refreshSpinning stays true so onCreateOptionsMenu can start it when the menu is built.
     */
    private void startRefreshing() {
        boolean spin = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            spin = false;
        }
        refreshSpinning = spin;
    }

    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Works only while the service holds this playlist. A position of -1 is shown as "0:00", and
     * while playing it schedules progressRunnable to tick the time each second. Example: position
     * 75000 is formatted by TimeFormat.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormat.format(position);
                }
                setTimeText(timeText);

                if ((audioService.isPlaying()) && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Keeps the service's current track when it already holds an earlier copy of the new playlist.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers set the playlist field to newPlaylist first, so this compares the
                // service's copy with the new one. A matching copy skips the index carry-over. A
                // copy that is not isSameAs the new playlist belongs elsewhere, so the method
                // returns and the service keeps its own playlist.
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int matchingOldIndex = oldPlaylist.getCurrentIndex();
                    // The old index is reused only while it still points at the service's current
                    // item; otherwise the item is searched in the new copy, first as an item and
                    // then by url. Example: the current track sat at index 4 before a reload and
                    // now sits at 2, so indexOf yields 2.
                    if (matchingOldIndex == -1 ||
                            !AudioItem.areSame(
                                    oldPlaylist.getItem(matchingOldIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            matchingOldIndex = newPlaylist.indexOf(current);
                            if (matchingOldIndex == -1) {
                                matchingOldIndex = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            matchingOldIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(matchingOldIndex)) {
                        newPlaylist.setCurrentIndex(matchingOldIndex);
                    }
                }
                // The new copy inherits the service's playback state so the list shows the right
                // play indicators.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the running AudioService through the binder's serviceRef, which can yield null,
     * hence the later null checks. It refreshes the UI, resumes blinking if paused, syncs the
     * playlist, then runs the same once-only auto-play choice as refreshPlaylistView.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. A service already holding the same
                // playlist is adopted instead, so the activity, adapter and service share one
                // object and its cursor and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Computed after the sync above, so it reflects the playlist the service now
                // holds.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Android calls this when the service connection is lost unexpectedly, not on
        // unbindService; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Points the cache service at its data file, loads this screen's cache file if it exists, and
     * then starts a CacheSyncTask. The task's activity field is set before execute because
     * doInBackground reads every field through it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio197632_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio197632.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, so it blinks while paused. It
     * is started on the Paused state and stopped on Preparing, Playing, Stopped and in onStop,
     * each of which forces the view visible again.
     */
    private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text and reposts itself after 1000 ms
     * only while playing, so the loop ends on its own after pause or stop. A position of -1 is
     * shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormat.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist is handed over through the static setter before the SAVE intent, so the manager
     * writes this exact object to the same file that LOAD reads.
     */
    private void savePlaylist() {
        Intent m3uIntent = new Intent(
                "com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.action.SAVE",
                null,
                this,
                Radio197632_PlaylistManager.class);

        m3uIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio197632_playlist.json");
        Radio197632_PlaylistManager.setCurrentPlaylist(playlist);
        startService(m3uIntent);
    }

    @Override
    public void onTrackClick(int itemId) {
        // A negative index such as -1 is ignored before it reaches the playlist.
        if (itemId < 0) return;
        playTrackAt(itemId);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // An invalid index leaves the menu empty. The item id of each entry is the playlist index,
        // so onContextItemSelected knows which track was chosen.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // Track info
        AudioItem contextItem = playlist.getItem(index);
        if (contextItem != null) {
            String title = contextItem.title;
            contextMenu.setHeaderTitle(title);
            contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone
        if (ringtoneAllowed && hasPhoneService()) {
            contextMenu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }

        // Notification sound
        if (notificationAllowed) {
            contextMenu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }

        // Alarm sound
        if (alarmAllowed) {
            contextMenu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareAllowed) {
            contextMenu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio197632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with a fixed key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If the setting is now
        // writable and a request is pending, it is replayed through setSoundWithPermission, which
        // may still ask for storage access; otherwise the request is dropped. super always runs
        // afterwards.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemId);
                }
            } else {
                pendingSoundType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts the current index, or 0 without a
        // playlist. Pause and stop only send the matching action to the service.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // If the service holds this playlist it moves playback; otherwise only the playlist
            // cursor moves and the list is redrawn to highlight the new row, with no sound.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved or derived mode, not on
            // the playlist field alone, and shows the matching toast.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                int message = R.string.audio_shuffle_is_on;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(message));
            } else {
                int message = R.string.audio_shuffle_is_off;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(message));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF. Example: ONE_TRACK becomes
            // ALL_TRACKS with the "repeating all songs" toast. A null playlist counts as OFF, so
            // the press selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    int message = R.string.repeating_current_song;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(message));
                    break;
                case ONE_TRACK:
                    message = R.string.repeating_all_songs;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(message));
                    break;
                case ALL_TRACKS:
                    message = R.string.repeat_is_off;
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(message));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index; -1 marks an item not created by
        // onCreateTrackContextMenu, so it goes to super.
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        switch (group) {
            // Only records the item and opens the progress dialog; the fetch itself starts in
            // onPrepareDialog for DIALOG_PROGRESS.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // Two steps: on Android M and later WRITE_SETTINGS comes first through the
                    // settings screen, then setSoundWithPermission checks storage access. The
                    // codes 1, 2 and 3 select ringtone, notification and alarm.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case MENU_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case MENU_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            // When describeItem yields nothing, the share text falls back to
                            // "listening to" plus the accent color name.
                            String message = describeItem(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AccentColors.getName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
                        }
                    } else {
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.error_no_playlist, duration).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // For cacheable, non-live items it builds a PLAY intent for AudioService with the
            // index, playlist id, manager prefix, optional title and a PendingIntent that reloads
            // the saved playlist file. That intent is wrapped in its own PendingIntent for the
            // cache service to fire once the download ends. Fresh request codes from IdGenerator
            // keep each PendingIntent distinct, because the system reuses one with the same
            // request code and an equal intent.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        // This local shadows the playlist field for the rest of the block.
                        Playlist playlist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio197632_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio197632_PlaylistManager.createLoadIntent(this, "Radio197632_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // Uses the bound cache service when connected; otherwise a DOWNLOAD
                            // intent with AUTOPLAY carries the same PendingIntent. A successful
                            // request breaks out of the switch instead of returning.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            break;
                        }
                        int duration = Toast.LENGTH_LONG;
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, duration).show();
                        return true;
                    }
                }
                return true;
            // Same eligibility as download-and-play, but the download is not followed by playback.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (item.isCacheable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadWithoutAutoplay(item.url);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                }
                return true;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; with no connection it does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                return true;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_SELECTED:
                playTrackAt(index);
                break;
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; otherwise the selection is consumed silently.
            case MENU_GROUP_PAUSE:
                if ((audioService != null) && (playlist != null)) {
                    boolean affinity = playlist.isSameAs(audioService.getPlaylist());
                    boolean valid = affinity && playlist.isCurrentIndex(index);
                    if (valid) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                return true;
            case MENU_GROUP_STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean affinity = playlist.isSameAs(audioService.getPlaylist());
                    boolean valid = affinity && playlist.isCurrentIndex(index);
                    if (valid) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                return true;
            // For the current track of this playlist in the service it seeks to 0 and clears the
            // saved progress; for any other row it clears only the cache progress. The list is
            // redrawn when something changed.
            case MENU_GROUP_RESET:
                if ((audioService != null) && (playlist != null)) {
                    boolean affinity = playlist.isSameAs(audioService.getPlaylist());
                    boolean valid = affinity && playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (valid) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // not connected.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(item.url);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev550261.app509723.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", item.url);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After super, the order is: inflate the controls, wire the buttons, set up the list,
        // restore saved state, decide auto-play, then obtain the playlist. Themes are applied last
        // so the inflated views exist to be tinted.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio197632_activity_title);

        // Music controls
        int id = R.id.music_controls;
        ViewStub stub = (ViewStub) findViewById(id);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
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

        // Screen
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; this line does not check for null.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AccentColors.getDefault(this);
        }

        // A restored info dialog, or a restored pending fetch, marks a dialog as in progress; this
        // sets the playlist load's maximum age below to 0 instead of one day.
        boolean showingInProgress = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInProgress = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromTop = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromTop = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play is allowed only for a fresh start; recreation and returns from the
        // notification leave playback alone.
        autoPlayOnStart = savedInstanceState == null && !fromTop;
        // If the manager is not busy, an expandable playlist is requested from the saved file and
        // arrives by broadcast, while a plain one is built from the resource arrays at once. If
        // the manager is busy, its broadcast delivers the playlist later.
        if (!Radio197632_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio197632_track_types,
                    R.array.Radio197632_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                long maxAge = (!showingTrackInfo && !showingInProgress) ? 86400000L : 0L;
                Intent m3uIntent = new Intent("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio197632_PlaylistManager.class);
                m3uIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio197632_playlist.json");
                m3uIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(m3uIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio197632/radio_playlist_509723_550261_197632";
                builder = builder.fromResources(this,
                        R.array.Radio197632_track_files,
                        R.array.Radio197632_track_titles,
                        R.array.Radio197632_track_descriptions,
                        R.array.Radio197632_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // The playlist exists before the service is bound, so refreshPlaylistView can fill
                // the list now and leave auto-play to onServiceConnected.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Expandability is recomputed only on a fresh start; a restored instance keeps the
            // saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio197632_track_types,
                        R.array.Radio197632_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio197632_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                ((LinearLayout)findViewById(R.id.contentAdLayout)));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel clears showingTrackInfo so it is not restored.
     * Cancelling the progress dialog cancels the fetch and removes the dialog, so the next
     * showDialog creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true);
                    builder.setView(trackInfoView);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    };
                    builder.setPositiveButton(android.R.string.ok, listener);
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    };
                    builder.setOnCancelListener(cancelListener);
                    return builder.create();
                }
            case DIALOG_PROGRESS:
                {
                    final ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // With no task running, cancel only dismisses the dialog, and
                            // pendingItem is kept.
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    };
                    dialog.setOnCancelListener(cancelListener);
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item stays only when showShareAction is set; 2 is
        // MenuItem.SHOW_AS_ACTION_ALWAYS.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only while a refresh action is needed, and a
        // refresh that started before the menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                ((LinearLayout)findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its listener does not touch dialogs of a destroyed activity,
        // and drops the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Share prefers the service's now-playing text unless it is the no_track placeholder,
            // plus the current item's url when shareable. Otherwise it describes the playlist's
            // current item, and as a last resort uses the accent color name.
            case R.id.share:
                handled = true;

                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 &&
                            !track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isUrlShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    message = describeItem(item);
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AccentColors.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            // The list position is saved first so refreshPlaylistView can scroll back after the
            // expanded playlist arrives.
            case R.id.refresh:
                handled = true;
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, null);
                }
                break;
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            default:
                break;
        }

        // Items handled here return true; anything else goes to super.
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback details each time the screen loses focus.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream, description) shows its heading, divider and
        // text only when its field is non-empty, and hides all three otherwise. An empty title
        // shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView descView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoArtist);
                            descView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    descView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoAlbum);
                            descView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    descView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear!= null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoYear);
                            descView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    descView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoShoutcast);
                            descView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    descView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content; a scroll applied earlier would be lost.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // The progress dialog starts the fetch. A live stream uses RemoteInfoTask unless its
            // url failed before; an asset uses AssetInfoTask on an asset file descriptor; any
            // other item uses FileInfoTask on its url. Each listener then swaps the progress
            // dialog for the info dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        RemoteInfoTask.DownloadListener listener = new RemoteInfoTask.DownloadListener() {
                            @Override
                            public void onInfoDownloaded(ShoutcastInfo info) {
                                if (info == null || info == ShoutcastInfo.empty()) {
                                    // A failed or empty fetch records the url, so a later request
                                    // for the same stream skips the network and shows the title
                                    // only.
                                    lastBadHtml = item.url;
                                }
                                showTrackInfoDialog(item, info);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfoDialog(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfoReceived(TrackInfo info) {
                            String title = info.title, artist = info.artist, album = info.album, year = info.year;
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                            // The tag title wins; an empty or missing tag falls back to the
                            // playlist title.
                            trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String fileName = item.url;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            String assetFileName;
                            // Example: folder "music" and file "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens the file name as is.
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetFileName = playlistFolder + "/" + fileName;
                            } else {
                                assetFileName = fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(assetFileName);
                            task.execute(fd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the info dialog still appears with
                            // the item title and no stream data.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed on the next loop pass; errors are swallowed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Prevent leaked window.
                            try {
                                removeDialog(DIALOG_PROGRESS);
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Codes 1, 2 and 3 come from setSoundWithPermission. The sound is set only when the first
        // result is granted; an empty result array, as when the request is interrupted, does
        // nothing. The pending request is cleared for every code.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingSoundType = -1;
        pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed only for an expandable playlist.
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
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is about to be destroyed and might be recreated.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every key that onCreate reads back. The scroll offset is read from the live
        // dialog view only while the info dialog is showing, so a closed dialog keeps its last
        // offset in the field.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on each start so a changed player preference applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action creates the service if needed; onServiceConnected then
        // syncs the playlist and handles auto-play.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers the receivers only when they are not already registered, so repeated onStart
        // calls do not double them.
        if (audioServiceReceiver == null) {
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes from whatever is already known; until the service connects, audioService may
        // be null and nothing changes.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the playlist only when the manager is neither saving nor expanding, so an
        // unfinished expansion is not overwritten.
        if (playlistExpandable) {
            if (!Radio197632_PlaylistManager.isSaving(this) && !Radio197632_PlaylistManager.isExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelling makes doInBackground stop at its next per-item check and skips onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped so the next start looks them up again; the time view
        // is forced visible because blinking may have left it hidden.
        trackTitleView = null;
        seekBar = null;
        blinkTimer.stop();
        if (timeCurrentView != null) {
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int navColor, int textColor) {
        // -1 means no navigation color in the swatch; the text color is applied either way.
        if (navColor != -1) {
            toolbarColor = navColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. Loaded and expanded playlists replace the activity's
     * playlist, with repeat reset to OFF and shuffle taken from preferences, then are synced with
     * the service. A missing saved file leads to expansion from resources. An expansion error
     * stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old copy: true when the service has no playlist or holds that old copy.
                boolean hasEmptyService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)
                        );
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio197632_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // Syncs the service's current track first, then redraws the list. The loaded
                    // copy is saved right away, and a service that held nothing or the old copy is
                    // pointed at it.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    if (hasEmptyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // Resume blinking when playback is paused
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasEmptyService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)
                        );

                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldShuffleMode = getPlaylistMode();
                Playlist currentPlaylist = Radio197632_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (hasEmptyService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when the manager returns no playlist, so the indicator never stays on
                // after an expansion.
                stopRefreshing();
            } else if ("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.Radio197632.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus; only an expansion error changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns service broadcasts into UI changes, but only while the service holds this playlist;
     * broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button and resets time; Stopped
                // resets the seek bar and time, shows play and clears a real title; Playing
                // refreshes everything and stops blinking; Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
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
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The no_track placeholder is kept; any other title is cleared when
                        // playback stops.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so each row's play indicator matches the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and shows "0:00".
                    int position = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormat.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String subtitle = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. While stopped, a real title
                // already shown is cleared instead of replaced, matching the Stopped handling.
                if (subtitle == null || subtitle.length() == 0) {
                    subtitle = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                                    AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                subtitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(subtitle);
            } else if ("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                // The service's error text takes the title's place until the next state or text
                // change.
                String errorMessage = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread and reads the playlist and both services through the activity
     * field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio197632 activity;

        /**
         * Brings the cache states of the playlist's items in line with the files on disk
         * and with the audio service's current track.
         */
        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null &&
                    activity.audioCacheService != null) {
                Playlist playlist = activity.playlist;
                // Network state is sampled once per run, so every item is judged against the same
                // wifi and connectivity flags.
                boolean wifi = NetworkState.isWifi();
                boolean cell = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean audio_playing = playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service holds another playlist, so no
                    // row counts as the one playing.
                    AudioItem playingItem = (audio_playing) ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int items = playlist.size();
                    for (int i = 0; i < items; i++) {
                        // Checked per item so cancel(true) from onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean is_playing = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An available item keeps that flag only on wifi with its cache
                                // file on disk; otherwise it is marked unavailable.
                                if (cacheItem.available) {
                                    boolean changeToPermanent = false;
                                    if (wifi && activity.audioCacheService != null) {
                                        String file = cacheItem.fileName;
                                        if (file != null && file.length() > 0) {
                                            String cache = activity.audioCacheService.getCachePath(file);
                                            File cacheFile = new File(cache);
                                            if (cacheFile.exists()) {
                                                changeToPermanent = true;
                                            }
                                        }
                                    }
                                    if (!changeToPermanent) {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean noChangeToTemp = false;
                                    if (wifi && activity.audioCacheService != null) {
                                        String file = cacheItem.fileName;
                                        if (file != null && file.length() > 0) {
                                            String cache = activity.audioCacheService.getCachePath(file);
                                            File cacheFile = new File(cache);
                                            if (cacheFile.exists()) {
                                                noChangeToTemp = true;
                                            }
                                        }
                                    }
                                    if (noChangeToTemp) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With a connection, queued items that are cacheable and not live
                                // start downloading without autoplay; the others stay queued.
                                if (cell && state == CacheItem.CacheState.QUEUED) {
                                    if (!item.isCacheable() || item.type.isLiveStream()) {
                                        // Leave it in queue.
                                    } else {
                                        activity.audioCacheService.downloadWithoutAutoplay(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) {
                                    // Not playing or not same.
                                    if (!audio_playing || !is_playing) {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // service's current item is set to STOPPED.
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused.
                            if (audio_playing && is_playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No audio service: go with disk status only.
                    int items = playlist.size();
                    for (int i = 0; i < items; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.isLoaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.available) {
                                    boolean changeToPermanent = false;
                                    if (wifi && activity.audioCacheService != null) {
                                        String file = cacheItem.fileName;
                                        if (file != null && file.length() > 0) {
                                            String cache = activity.audioCacheService.getCachePath(file);
                                            File cacheFile = new File(cache);
                                            if (cacheFile.exists()) {
                                                changeToPermanent = true;
                                            }
                                        }
                                    }
                                    if (!changeToPermanent) {
                                        activity.audioCacheService.setItemAvailable(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean noChangeToTemp = false;
                                    if (wifi && activity.audioCacheService != null) {
                                        String file = cacheItem.fileName;
                                        if (file != null && file.length() > 0) {
                                            String cache = activity.audioCacheService.getCachePath(file);
                                            File cacheFile = new File(cache);
                                            if (cacheFile.exists()) {
                                                noChangeToTemp = true;
                                            }
                                        }
                                    }
                                    if (noChangeToTemp) {
                                        activity.audioCacheService.setItemAvailable(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The flag is boxed to cross from the background thread to onPostExecute.
            return new Boolean(changed);
        }

        /**
         * Refreshes the list when any cache state was changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changed = false;
            // onPostExecute runs on the main thread, so the adapter can be told to redraw
            // directly; nothing happens when no state changed.
            changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
