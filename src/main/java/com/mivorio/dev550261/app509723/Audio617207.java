/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService while local broadcasts from that
 * service update the seek bar, times, title and play/pause buttons. onStart binds AudioService and
 * AudioCacheService and registers three local receivers, and onStop undoes all of it, so
 * service-driven updates only arrive between those two calls. A static playlist is built from
 * resource arrays in onCreate, while an expandable one is loaded or expanded by
 * Audio617207_PlaylistManager and comes back through PlaylistManagerReceiver. Row context menus
 * set ringtones through a settings-then-storage permission flow, share text, manage cached
 * downloads and open track info dialogs filled by background tasks. Shuffle and repeat modes live
 * in shared preferences and are copied onto both the local and the service playlist.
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

/**
 * Implements the click and playlist-adapter callbacks itself; refreshPlaylistView passes this
 * activity to PlaylistAdapter for both listener roles, so row taps and row context menus land in
 * onTrackClick and onCreateTrackContextMenu.
 */
public class Audio617207 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; a null field means "not registered", which is what stops onStart from registering
     * a second copy.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy;
     * onServiceDisconnected and onStop leave it set, so most methods test this field for null
     * rather than testing serviceBound.
     */
    private AudioService audioService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track info fields are filled by fillTrackInfo or by the file/asset listener in
     * onPrepareDialog, shown by dialog 2, and written to and read back from the instance state
     * bundle so a recreated dialog shows the same text.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); onPrepareDialog reads it to
     * start the fetch, and it is saved in instance state so a recreated activity can start the
     * fetch again.
     */
    AudioItem pendingItem;
    /**
     * Background info task currently running; cancelled when the progress dialog is cancelled or
     * in onDestroy, and set to null as soon as a result arrives.
     */
    Cancelable metadataTask;
    /**
     * Url of the last live stream whose metadata came back as null; isNewFailedUrl compares
     * against it so a second request for the same url skips the remote fetch and shows empty
     * stream info instead.
     */
    volatile String lastFailedUrl;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel; onPrepareDialog only
     * fills the dialog while this is set, and onCreate restores it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    int trackInfoScrollY;
    /**
     * refreshMenuItem is only non-null when the menu keeps the refresh entry; progressVisible
     * remembers that the refresh progress should start once that item exists; needRefreshAction
     * decides whether the menu keeps it at all.
     */
    private MenuItem refreshMenuItem;
    private boolean progressVisible;
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; other methods
     * compare it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBound is set on connection; serviceBindPending is set as soon as bindService is
     * called so onStart or playTrack do not bind twice while a connection is on its way. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run of the blinker flips the time label between visible and invisible and then flips
     * blinkVisible, so consecutive runs alternate; stopTimeBlink stops it and leaves the label
     * visible.
     */
    private boolean blinkVisible = false;
    private RepeatingTask blinker = new RepeatingTask(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // toggle the current time so it blinks while paused
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes seek bar and current time from the service, then reposts itself after 1000 ms only
     * while the service reports playing, so the loop ends on its own after a pause or stop. A
     * position of -1 means none and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio617207.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * run on the UI thread, where dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which resets it.
     */
    private boolean retainingInstance;

    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; consumed once by
     * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * These flags decide both which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the matching group.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * -1 until onCreate fills in the default accent; its name is used as fallback share text when
     * no track text is available.
     */
    private int accentColor = -1;
    /**
     * Tints start as a semi-transparent white and are replaced by applyThemeColor; playback
     * controls use activeTint and the shuffle/repeat indicators use inactiveTint when off.
     */
    private int activeTint = 0xDFFFFFFF;
    private int inactiveTint = 0xDFFFFFFF;
    /**
     * Permission flow state: the group (1 ringtone, 2 notification, 3 alarm) and the playlist
     * index waiting for permission; -1 in both means nothing is pending.
     */
    private int pendingPermissionGroup = -1;
    private int pendingRingtoneType = -1;
    private boolean playlistExpandable;
    private int toolbarColor;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int displayRotation = -1;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds "title (album, artist, description)" from only the parts that are present. For
     * example, title Intro, album Live and description Encore give "Intro (Live, Encore)". Web
     * links get a space and the uri appended. With no title, the uri alone is used. The result is
     * wrapped in listening_to, or is empty when there is no title or uri.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title, artist, album, description;
            title = item.title;
            if (title != null && title.length() > 0) {
                album = item.album;
                artist = item.artist;
                description = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveDescription = (description != null && description.length() > 0);
                // The parenthesised part is only added when at least one of album, artist or year
                // text is present, and its parts are joined with ", " in that order.
                if (haveAlbum || haveArtist || haveDescription) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveDescription) {
                            title += ", " + description;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveDescription) {
                                title += ", " + description;
                            }
                        } else if (haveDescription) {
                            title += description;
                        }
                    }
                    title += ")";
                }
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                nowPlaying = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        // Empty text is returned as "" rather than wrapped, so callers can test for length 0 and
        // pick their own fallback, as both share actions do.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Stores group and index first because a permission result arrives later in
     * onRequestPermissionsResult, which reads pendingRingtoneType; the group doubles as the
     * permission request code.
     */
    private void setRingtoneWithPermission(int group, int which) {
        pendingPermissionGroup = group;
        pendingRingtoneType = which;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, either explains first (when the system says a rationale
        // should be shown) or requests straight away; in both cases the actual ringtone work
        // happens later in onRequestPermissionsResult.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission if the user agrees.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group, so
                                // onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone
                                // type.
                                ActivityCompat.requestPermissions(Audio617207.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling the explanation drops the pending
                                // request so a later onActivityResult does not retry it.
                                pendingPermissionGroup = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request),
                        listener, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group);
            }
        } else {
            // Permission has already been granted
            switch (group) {
                // Group 1 maps to a phone ringtone, 2 to a notification sound and 3 to an alarm;
                // `which` is the playlist index chosen in the context menu.
                case 1:
                    setRingtoneFromItem(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(which, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request is done once it has been handed on, so the pending fields are reset here
            // as they are after a permission result.
            pendingPermissionGroup = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Fills the track info fields for a live stream. Info counts as present only when it is
     * non-null and not the same reference as ShoutcastInfo.empty(); then the song title goes under
     * the item title after two line separators, for example "Radio", blank line, "Song".
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System
                    .getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol
                        + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A stream status of 0 gives the offline text and any other value the online text;
            // listener counts and bitrate follow, one per line.
            shoutcast = (info.streamStatus == 0 ? getString(R.string.metadata_status_offline)
                    : getString(R.string.metadata_status_online))
                    + eol
                    + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)
                    + eol
                    + getString(R.string.metadata_peak_listeners,
                    info.peakListeners)
                    + eol
                    + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + eol
                    + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so values from an earlier file track are not shown
        // for a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the remote info task's listener; the task and pending item are cleared at once
     * so a cancel or destroy after this point has nothing to cancel, and the dialog work is posted
     * to the UI thread.
     */
    private void onTrackInfoLoaded(final AudioItem item,
            final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // A null result records the url so the next info request for the same stream
                    // skips the fetch; fillTrackInfo treats null like empty info.
                    if (info == null) {
                        lastFailedUrl = item.url;
                    }
                }

            });
        }
    }

    /**
     * Negative indexes, such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist index;
     * onContextItemSelected decodes both. Groups used here: 6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            // track not found
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);

        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone service, since setRingtoneFromItem refuses
        // TYPE_RINGTONE on devices without it.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, index, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, index, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * A null url gives false, so a live item without a url goes straight to empty stream info
     * rather than a remote fetch.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons; it tells them apart by the `which` value it
        // receives.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playing and the service's playlist
     * is this screen's playlist, play otherwise. Views are looked up lazily because this can run
     * before or after the controls stub is inflated.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean newState = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            newState = true;
        }
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (newState) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (newState) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the icon,
     * persists it and optionally toasts. Turning shuffle on reshuffles the local playlist every
     * time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastExtra) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // reshuffle for different feel
                playlist.shuffle();
            }
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;
            // The service playlist is only reshuffled when its order differs from the local one
            // (or there is no local one), so a service playlist already sharing the local order is
            // not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !sp.hasSameOrder(playlist) : true)) {
                // reshuffle here too
                sp.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // getShuffleMode reads this preference first, so the stored value is what later
                // icon and menu updates show; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastExtra != null && toastExtra.length() > 0) {
            showToast(toastExtra);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable with the inactive tint; SHUFFLE keeps the current
     * drawable and applies the active tint; any other mode falls back to the inactive look and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, ALL_TRACKS the plain icon in the active tint; other values get the inactive
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tint;
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode through its own setter, the local playlist by field; the mode is
     * then stored under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastExtra) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastExtra != null && toastExtra.length() > 0) {
            showToast(toastExtra);
        }
    }

    /**
     * The reused toast is created with empty text and then given the real text, so quick
     * successive calls update one toast on screen.
     */
    private void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "",
                        android.widget.Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastString);
                this.toast.show();
            }
        }
    }

    /**
     * Saves the pending group and index, then offers the system write-settings screen for this
     * package; the result returns to onActivityResult with request code 50, which resumes the flow
     * through setRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int group, int which) {
        pendingPermissionGroup = group;
        pendingRingtoneType = which;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                listener, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * A colour of -1 means "take the text colour of the toolbar theme"; if that attribute does not
     * resolve, activeTint keeps its previous value. inactiveTint starts equal to activeTint and is
     * replaced by the theme's accent only when the attribute resolves.
     */
    private void applyThemeColor(int newColor) {
        if (newColor == -1) {
            // undetermined color, retrieve from attribute
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                activeTint = newColor;
            }
        } else {
            activeTint = newColor;
        }

        inactiveTint = activeTint;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), activeTint);
        }

        // update theme-colored UI elements
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeTint);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveTint, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeTint);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid item, not a live stream,
     * and phone service when the type is a ringtone; each failure shows its own toast and stops.
     * `position` is a playlist index.
     */
    private void setRingtoneFromItem(int position, int type) {
        // Check for the external storage first
        String storageState = Environment.getExternalStorageState();
        boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(storageState);

        if (storageAvailable) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio617207.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone can't be set on a device without phone service.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio617207.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the RingtoneManager type; its outcome comes back as local broadcasts to
                    // SetRingtoneReceiver.
                    Intent data = new Intent(Audio617207.this, SetRingtoneService.class);
                    data.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
                    data.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    data.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(data);
                    return;
                }
                Toast.makeText(Audio617207.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(Audio617207.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(Audio617207.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Moves the local current index, then plays through the service only when both a row item and
     * a service exist. recyclerView must already be set, which onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem newTrack = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;

        if (newTrack != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // The service is switched to this playlist with auto play off before the play intent,
            // so the track index in the intent refers to this playlist.
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Audio617207.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
            // service's now-playing text.
            trackTitleView = null;
            // If not bound yet, binding is started and the UI refresh waits for
            // onServiceConnected; otherwise the UI is refreshed right away.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int descriptionResId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                descriptionResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                descriptionResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                descriptionResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return getString(descriptionResId);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service comes from the binder's reference, which may yield null; the checks
            // below allow for that.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // If the service is already paused on this playlist, the time starts blinking at once
            // rather than waiting for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                    blinker != null) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();
                // A service with no playlist or an empty one adopts this playlist without auto
                // play.
                if (sp == null || sp.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // service is already playing
                    if (playlist.isSameAs(sp)) {
                        // and playlist is the same
                        playlist = sp;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                }
                // Auto play only starts when the service is stopped, or paused on a different
                // playlist; active playback and a pause on this playlist are left alone.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // A requested track takes precedence over playing the first track; both requests
                // are cleared after one try whether or not playback started. For example
                // AutoPlayTrack 3 with the service paused elsewhere plays index 3, while the same
                // request during playback plays nothing and resets to -1.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }
            // Icons are refreshed from the stored modes once the service is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };
    private boolean playFirstPending;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindPending;
    private Audio617207.CacheSyncTask syncTask;
    private AudioCacheController pendingTask;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // On connection the cache service is pointed at its data file, loads the activity's
            // own cache file if present, and a CacheSyncTask starts reconciling item states with
            // the playlist.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.loadIfNotMissing("Audio617207_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio617207.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The service reference is kept; only the bound flag and pendingTask are cleared.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Re-reads the seek bar every time because onStop clears the reference. Controls are enabled
     * and filled only when the service is playing this playlist; otherwise everything resets to
     * 0:00 and the no_track title.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when there is no cached title view or the
                    // current status is empty or no_track, so an error message set by a broadcast
                    // stays visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Starts the once-per-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar v, int pos, boolean fromUser) {
                        // Only user drags act: they seek the service when it is on this playlist,
                        // and the time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(pos);
                            }
                            setCurrentTimeText(TimeFormat.format(pos));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Blinking is stopped here because there is no paused track of this playlist to
                // signal.
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the shared static checker with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio617207_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls, list and theme, restores dialog and status state, and then either
     * builds the static playlist at once or asks Audio617207_PlaylistManager to load or expand it;
     * services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio617207_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub; a null inflate hides the stub.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Control buttons all route to onClick, which dispatches on the view id.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list is required: later code calls recyclerView.getAdapter() without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        // haveSavedInstanceState ends up true when a track info dialog was showing or an info
        // fetch was pending at save time.
        boolean haveSavedInstanceState = false;
        if (savedInstanceState != null) {
            haveSavedInstanceState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = haveSavedInstanceState;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveSavedInstanceState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown straight away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index requested by the launching intent, -1 when absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // Three cases: manager idle and playlist expandable (ask it to load the saved file),
        // manager idle and playlist static (build from resources now), or manager already busy
        // (keep the restored flags and wait for its broadcast).
        if (!Audio617207_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio617207_track_types, R.array.Audio617207_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = 60 * 60 * 24 * 1000;            // one day
                // With a restored dialog or pending fetch the allowed file age drops from
                // 86,400,000 ms to 0 before the load request is sent.
                if (showingTrackInfo || haveSavedInstanceState) {
                    maxAgeMillis = 0;
                }
                Intent playlistIntent = new Intent("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.action.LOAD",
                        null, this, Audio617207_PlaylistManager.class);
                playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME",
                        "Audio617207_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                // The load result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
                // broadcast, handled by PlaylistManagerReceiver once onStart has registered it.
                startService(playlistIntent);

            } else {    // Playlist is static
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio617207/playlist_509723_550261_617207";
                Playlist.PlaylistBuilder filled = builder.fromResources(this, R.array.Audio617207_track_files,
                        R.array.Audio617207_track_titles,
                        R.array.Audio617207_track_descriptions, R.array.Audio617207_track_types);
                // Modes come from the stored preferences and the id is the class name;
                // expandPlaylist builds its playlist with the same name and id.
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                playlist = filled.build();
                refreshPlaylistView();
            }
        } else {    // loading
            // Only a fresh start recomputes these flags; a recreated activity keeps the values
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio617207_track_types, R.array.Audio617207_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio617207_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves tints from the toolbar theme until onToolbarSwatchReady supplies a colour.
        applyThemeColor(-1);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives playlist manager results. Loaded or expanded playlists replace the local one, get
     * the stored modes, are synced into the service and shown; a missing file triggers expansion
     * from resources; errors only affect the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service has no
                // playlist or its playlist is the same as the current local one.
                boolean isPlayingThisFolder = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio617207_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // The stored preferences override whatever modes the loaded playlist carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // update modes before saving playlist
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // save new playlist
                    savePlaylistFile();

                    // switch service to new playlist
                    if (isPlayingThisFolder) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // After the swap the playback UI is redrawn and blinking resumes if the
                    // service is paused on the new playlist.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unreadable file leads to building the playlist from resources
                // through the manager.
                expandPlaylist();

            } else if ("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingThisFolder = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same swap as the load case but without a save here, since expandPlaylist asks
                // the manager to save after expanding; the refresh progress is hidden even when no
                // playlist came back.
                Playlist created = Audio617207_PlaylistManager.getCurrentPlaylist();
                if (created != null) {
                    playlist = created;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // update modes before saving playlist
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // switch service to new playlist
                    if (isPlayingThisFolder) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action needed

            } else if ("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.ERROR".equals(action)) {
                String eventString = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                if (eventString != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(eventString);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist loaded) {
        // When called from the receiver, `playlist` has already been set to `loaded`, so the
        // matches check compares the service's playlist with the new list.
        if (audioService != null && loaded != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.isLoggingEnabled();
                if (!sp.matches(playlist)) {
                    // A service playlist that neither matches nor is the same playlist is left
                    // alone and the service is not switched.
                    if (!sp.isSameAs(loaded)) {
                        return;
                    }
                    // service is already playing this instance of same playlist from data file
                    int currentIndex = sp.getCurrentIndex();
                    // The service's index is trusted only when it is valid and points at the item
                    // the service is actually playing; otherwise that item is searched for in the
                    // loaded list, first with indexOf and then by url, and -1 when there is no
                    // current item.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(sp.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem candidateItem = audioService.getCurrentItem();
                        if (candidateItem != null) {
                            currentIndex = loaded.indexOf(candidateItem);
                            if (currentIndex == -1) {
                                currentIndex = loaded.indexOfUrl(candidateItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the loaded list leaves its own current index
                    // unchanged.
                    if (loaded.isValidIndex(currentIndex)) {
                        loaded.setCurrentIndex(currentIndex);
                    }
                }
                // Make sure the loaded and the current playlist have the same state
                loaded.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 0;
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls; every action is ignored unless the
     * service's playlist is this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Don't care about broadcasts for other playlists
                return;
            }

            if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // After a stop the title is blanked unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing triggers a full refresh, which also restarts the once-per-second
                        // progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing row shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are only shown once a seek bar has been looked up by updatePlaybackUi.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }

            } else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text while stopped is blanked when the
                // current status is something other than no_track, matching the Stopped case.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                if (message != null) {
                    // The message becomes statusText, so updatePlaybackUi leaves it on screen
                    // until the title is reset.
                    setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Returns true when there is no TelephonyManager or its phone type is anything but
     * PHONE_TYPE_NONE, so only a device reporting PHONE_TYPE_NONE counts as lacking phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean result = telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play points the service at this playlist and asks for the local current index,
                // or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio617207.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, Audio617207.this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        Audio617207.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next are handled by the service;
            // otherwise only the local current index moves and the rows redraw, so the play button
            // later starts from the new index.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        Audio617207.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio617207.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        Audio617207.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio617207.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, not the
            // playlist's field.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // turn shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                // turn shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap advances OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Creates the adapter on first use and later only hands it the current playlist, then restores
     * the scroll position and runs any pending auto play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio617207);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore saved scroll position
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected: only start when the service is stopped, or
            // paused on another playlist, and clear the request after one attempt.
            if (autoPlayTrackIndex >= 0) {
                // user requested autoplay
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // Without a pending first-track request nothing is played and the flag is not
                // touched.
                if (!playFirstPending) {
                    return;
                }
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev550261.app509723.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored value defaults to OFF, so the fallback chain below only runs when no preferences
     * object is returned; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * The menu item id is the playlist index and the group id is the action; an id of -1 goes to
     * the superclass unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent intent = null;
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            case 6: // track info
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(index);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        // The fetch itself is started in onPrepareDialog for dialog 3, which reads
                        // pendingItem.
                        pendingItem = item1;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; if granted,
                    // setRingtoneWithPermission goes on to the storage permission, otherwise the
                    // system settings screen is offered and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                // When the action is not allowed the case breaks out and the method still returns
                // true at the end.
                break;

            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case 4: // share
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            String text = getNowPlayingText(item1);
                            // Fallback share text uses the accent colour's name when the item
                            // yields no text.
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        AccentColors.getName(Audio617207.this,
                                                accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(Audio617207.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio617207.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Builds a PendingIntent that will start AudioService on this track with the playlist
            // id, manager prefix, title and a nested PendingIntent that reloads the playlist file,
            // then asks the cache service to download with auto play.
            case 11: { // download and play
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent here gets a fresh IdGenerator request code so it
                        // stays distinct from earlier ones instead of matching and reusing them.
                        int requestCode = IdGenerator.next();
                        Playlist loaded = playlist;

                        String name = track.title;
                        Intent playIntent = new Intent(
                                "com.mivorio.dev550261.app509723.audio.action.PLAY", null,
                                Audio617207.this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
                        if (loaded != null) {
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", loaded.id);
                        }
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio617207_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", name);
                        }
                        Intent loadIntent = Audio617207_PlaylistManager.createLoadIntent(this,
                                "Audio617207_playlist.json");
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(Audio617207.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same download is
                        // requested by intent with the autoplay PendingIntent as an extra.
                        if (cacheService != null) {
                            cacheService.download(track.url, false, true,
                                    autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            return true;

            // Downloads a cacheable, non-live track with auto play off, by direct call when bound
            // or by intent otherwise.
            case 12: { // download without playing
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadWithoutAutoplay(track.url);
                            return true;
                        }
                        Intent downloadIntent = new Intent(
                                "com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", track.url);
                        downloadIntent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            return true;

            // Cancelling a download needs the bound cache service; without it the selection does
            // nothing.
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
            }
            return true;

            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;

            case 16: { // pause
                // Pause and stop act only when the selected row is the current track of the
                // playlist the service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent controlIntent = new Intent(audioService.getPauseAction(),
                            null, Audio617207.this,
                            audioService.getClass());
                    startService(controlIntent);
                }
                return true;
            }
            case 17: { // stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                    Intent controlIntent = new Intent(
                            audioService.getStopAction(), null,
                            Audio617207.this, audioService.getClass());
                    startService(controlIntent);
                }
                return true;
            }
            // The current track of the playing playlist is seeked to 0; for any other row only the
            // saved cache progress is reset, which needs the cache service. Rows redraw only when
            // something was reset.
            case 18: { // restart track
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUrl(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19: { // delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(track.url);
                            return true;
                        }
                        Intent deleteIntent = new Intent(
                                "com.mivorio.dev550261.app509723.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", track.url);
                        startService(deleteIntent);
                    }
                }
            }
            return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position, playback state and current index are saved on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The request code is the group from setRingtoneWithPermission: 1 ringtone, 2
        // notification, 3 alarm; a granted result sets the sound for the saved playlist index.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // The pending request is cleared after any result, granted or not.
        pendingPermissionGroup = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Uses the activity's managed dialogs: 2 is the track info dialog and 3 the indeterminate
     * progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            case 2: // track info
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can refill it each
                // time the dialog is shown.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio617207.this)
                        .setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        }).create();

            case 3: // progress
                ProgressDialog result = new ProgressDialog(Audio617207.this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next request builds a new one and onPrepareDialog starts a new
                        // fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return result;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            // Each section (artist, album, year, stream info, description) is shown only when its
            // text is non-empty and hidden, heading and divider included, otherwise.
            case 2: // track info
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        titleText.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    final TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView
                            .findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView
                            .findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView
                            .findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Asynchronously set scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView
                                            .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after the dialog has been laid out;
                                // an immediate scrollTo on an unmeasured view would not move it.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Starts the info fetch for pendingItem: live streams use the remote metadata task,
            // asset items the asset task and other items the file task; each result is shown
            // through dialog 2.
            case 3: // progress
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Show stream metadata unless this url failed last time
                        if (isNewFailedUrl(item.url)) {
                            pendingItem = item;
                            RemoteInfoTask.DownloadListener reply = new RemoteInfoTask.DownloadListener() {
                                @Override
                                public void onInfoDownloaded(
                                        ShoutcastInfo info) {
                                    onTrackInfoLoaded(item, info);
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(reply);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        } else {
                            onTrackInfoLoaded(item,
                                    ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoReceived(final TrackInfo info) {
                                // Runs on the task's callback thread; the values are copied and
                                // the dialog work is posted to the UI handler.
                                final String title = info.title, artist = info.artist, album = info.album, year = info.year;
                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            // The tag title is used when present, otherwise the
                                            // playlist item's title.
                                            trackInfoTitle = (title != null && title.length() > 0)
                                                    ? title : item.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                // load file from assets
                                String path = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths are relative to the playlist folder when it is set:
                                // folder "music" and url "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[]{afd});

                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    // ensure dialog dismissal on UI thread
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast toast = Toast.makeText(Audio617207.this,
                                                    item.title + ": " +
                                                            getString(R.string.metadata_fail),
                                                    Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // nothing to try or fail, must have been cancelled already
                    if (uiHandler != null) {
                        // ensure dialog dismissal on UI thread
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state name and current index, to the activity-private preferences read by
     * refreshPlaylistView.
     */
    private void savePlaybackState() {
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
     * True only when the service exists, there is a local playlist and the service's playlist is
     * the same as it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks the cache file on disk; needs the bound cache service and a non-empty file name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Seeds the manager with an empty playlist carrying the same name, id and stored modes as the
     * static one, then asks it to expand the resource arrays and save to the playlist file
     * afterwards; the result returns as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio617207_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio617207/playlist_509723_550261_617207";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio617207_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio617207_track_files);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio617207_track_titles);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio617207_track_descriptions);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio617207_track_types);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Audio617207_playlist.json");
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.action.SAVE", null,
                Audio617207.this, Audio617207_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Audio617207_playlist.json");
        // The manager reads the playlist set through its static setter, so it must be set before
        // the SAVE intent is started.
        Audio617207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Collapses the refresh action and cancels any progress still waiting for the menu item.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * With the menu item present the progress starts at once and nothing stays pending; without it
     * the request is remembered and onCreateOptionsMenu calls this again.
     */
    private void updateRefreshAction() {
        boolean started = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            started = false;
        }
        // remember to start the progress once the menu item exists
        progressVisible = started;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a recreated dialog reopens at
        // the same position.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio617207.this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            // Shuffle modes
            case R.id.shuffle_mode_off:
                // The shuffle items leave result false, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat modes
            case R.id.repeat_mode_off:
                // Repeat items need a local playlist; without one they fall through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                result = true;
                Toast.makeText(Audio617207.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String text = "";
                // Share text prefers the service's now-playing text plus a shareable url, then the
                // local current item, then the accent colour name.
                if (audioService != null && audioService.hasTrack()) {
                    String s = audioService.getNowPlayingText();
                    if (s != null && s.length() > 0
                            && !s.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, s);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isUrlShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AccentColors.getName(Audio617207.this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position and rebuilds the playlist from resources
                // through the manager.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

        }

        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either pinned to the toolbar with its own icon or removed from the menu.
        if (showShareAction) {

            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only for expandable playlists; a progress request made before
        // the menu existed is carried out now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu sub = shuffle.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu sub = repeat.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type from the podcast preferences on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // The pending flag is set before bindService so a second start or a playTrack before the
        // connection arrives does not bind again.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("com.mivorio.dev550261.app509723.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindPending) {
            cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registers local receivers for service state, ringtone results and playlist manager
        // results; onStop unregisters them.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Audio617207.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls from whatever service reference is already known; onServiceConnected
        // redraws once the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless the manager is saving or expanding.
        if (playlistExpandable) {
            if (!Audio617207_PlaylistManager.isSaving(this) && !Audio617207_PlaylistManager.isExpanding(this)) {
                savePlaylistFile();
            }
        }

        // The running cache sync is cancelled; onServiceConnected of the cache connection starts a
        // new one.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // When bound or pending, this unbinds and clears both flags so the next onStart binds again.
        if (serviceBound || serviceBindPending) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so the next start looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopTimeBlink();

        hideRefreshAction();
    }

    /**
     * Only acts once the time view has been looked up; it stops the blinker and leaves the time
     * visible.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later checks still see
     * the latest title.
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

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its callback does not post dialog work for a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // load ads
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission;
        // if access is now granted the saved request continues with the storage permission step,
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingPermissionGroup, pendingRingtoneType);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Below Android 6.0 write-settings access needs no runtime check, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch colour of -1 leaves the controls' background as it is; the text colour goes on
        // to applyThemeColor, where -1 means "take it from the theme".
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(swatchTextColor);
    }

    /**
     * Task to synchronize Cache item statuses with cache service
     */
    final class CacheSyncTask extends AsyncTask {

        Audio617207 activity;

        @Override
        protected void onPostExecute(Object result) {
            // The background step returns a Boolean telling whether any cache status changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean updated = false;
            if (current != null && activity.cacheService != null) {
                boolean foundNetworkConnection = NetworkState.isConnected();
                boolean downloadAllowed = NetworkState.isConnected();
                int trackCount;
                // With a service, each track's cache availability is reconciled, queued downloads
                // are started, stale playing or streaming states become STOPPED and the current
                // track gets PLAYING, STREAMING or PAUSED.
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = current.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as current
                    // track so no row matches it.
                    AudioItem currentTrack = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = current.size();
                    updated = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        boolean isCurrentTrack = item.isSameAs(currentTrack);
                        if (activity.cacheService.isLoaded(url)) {
                            CacheItem status = activity.cacheService.getCacheItem(url);
                            // An available item stays available only with a network connection and
                            // the file on disk; a DOWNLOADED item not yet available becomes
                            // available under the same conditions or is reset to NONE. For
                            // example, an available item with no network is marked unavailable.
                            if (status.available) {
                                if (!(foundNetworkConnection && activity.isCachedFileAvailable(status.fileName))) {
                                    activity.cacheService.setItemAvailable(url, false);
                                    updated = true;
                                }
                            } else if (status.state == CacheItem.CacheState.DOWNLOADED) {
                                if (foundNetworkConnection && activity.isCachedFileAvailable(status.fileName)) {
                                    activity.cacheService.setItemAvailable(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            CacheItem.CacheState state = status.state;
                            // Queued items are downloaded without auto play when allowed and the
                            // track is cacheable and not live; a PLAYING or STREAMING item that is
                            // not the service's current track becomes STOPPED.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadWithoutAutoplay(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        if (isPlayingThisPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                // A current track that is neither playing nor paused is left
                                // unchanged and not counted as an update.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without a service only availability is reconciled, using the same rules;
                    // items the cache has not loaded are skipped.
                    trackCount = current.size();
                    updated = false;
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = current.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        if (!activity.cacheService.isLoaded(url)) {
                            continue;
                        }
                        CacheItem status = activity.cacheService.getCacheItem(url);
                        if (status.available) {
                            if (foundNetworkConnection && activity.isCachedFileAvailable(status.fileName)) {
                                continue;
                            }
                            activity.cacheService.setItemAvailable(url, false);
                        } else {
                            if (status.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (foundNetworkConnection && activity.isCachedFileAvailable(status.fileName)) {
                                activity.cacheService.setItemAvailable(url, true);
                            } else {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        updated = true;
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

    }

}
