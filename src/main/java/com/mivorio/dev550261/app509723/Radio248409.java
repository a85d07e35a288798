/*
 * Shows a radio playlist in a RecyclerView, drives playback through a bound AudioService, and
 * tracks per-track download state through a bound AudioCacheService. onStart binds both services
 * and registers three local broadcast receivers. onStop saves an expandable playlist, cancels the
 * cache sync task, unbinds and unregisters, so each start/stop pair leaves no binding or receiver
 * behind. The playlist is built either at once from bundled resource arrays or, when expandable,
 * by Radio248409_PlaylistManager, whose broadcasts replace the activity's playlist and resync it
 * into the audio service. Options and context menus add repeat and shuffle modes, sharing, a
 * track-info dialog fed by background tasks, and ringtone setting behind permission checks.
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
 * Listens to its own play, pause and stop buttons and, through the interfaces handed to
 * PlaylistAdapter in updateList, to row clicks and row context menus. Most playback commands are
 * sent as service intents built from the bound AudioService's action names, so the activity holds
 * no player state of its own beyond its playlist reference.
 */
public class Radio248409 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio248409_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar only when showShareAction is set; otherwise
        // it is removed, so R.id.share can never reach onOptionsItemSelected.
        if (showShareAction) {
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

        // The refresh item is kept only while a refresh action is needed. Its reference is stored
        // so startRefreshIndicator can expand it later, and if a refresh was requested before the
        // menu existed (refreshSpinning still true), the indicator starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshIndicator();
            }
        } else {
            // Clearing the reference makes startRefreshIndicator and stopRefreshIndicator fall
            // back to the refreshSpinning flag instead of touching an item that is no longer in
            // the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The repeat items count as handled only when a playlist exists; without one they fall
        // through to the base class below.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
                // handled stays false here, so once the mode is stored the same item is still
                // passed on to super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                // Stop is sent as an intent carrying the service's own stop action, and the item
                // counts as handled even when no service is bound yet.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list scroll position is saved before the playlist is rebuilt; loadPlaylist
                // then asks the playlist manager to expand the list and turns the refresh
                // indicator on.
                savePreferences();
                loadPlaylist();

                String eventName = getEventName();
                String analyticsTitle = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // The share text prefers the service's now-playing text, skipped when it equals
                // the no_track string, followed by the item's URL when the item allows URL
                // sharing. With no service track it falls back to getNowPlayingText for the
                // playlist's current item, and only when the current index is not -1.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isUrlShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(currentItem);
                    }
                }

                // Nothing to share from either source: the text becomes listening_to formatted
                // with the name of the current accent color, so the share intent never carries an
                // empty string.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AccentColors.getName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(sendIntent);
                handled = true;
                break;
        }

        // Items not handled above go to the base class; the method returns exactly what that class
        // reports.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (!handled) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when a track-info fetch is running; onCreate treats its
        // presence as a fetch to restore and then loads the playlist with a maximum age of 0.
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view at save time, so onPrepareDialog can
        // scroll the recreated dialog back to the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // refreshSpinning is stored under the start-progress key so a refresh that was running, or
        // waiting for the menu, restarts its indicator once the new menu is created.
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Contents of the track-info dialog. showTrackInfo or the TrackInfoListener fills them,
     * onCreate restores them, and onPrepareDialog shows each field's section only when the field
     * is non-empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Bundle keys; onSaveInstanceState writes and onCreate reads each one, so a renamed key must
     * change in both places.
     */
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Dialog ids passed to showDialog; any id not matched in onCreateDialog is handed to the base
     * class.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_AUDIO_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Mirrors the text last given to setTrackTitle, so it is saved even when the title view is
     * missing; AudioServiceReceiver compares it with the no_track string.
     */
    private String statusText;
    /**
     * Item whose details are being fetched. It is set before
     * showDialog(GETTING_AUDIO_TRACK_INFO_DIALOG_ID), which starts the fetch in onPrepareDialog,
     * and is cleared when results arrive, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    Cancelable pendingTask;
    /**
     * Last URL whose status download failed as not a status page or a bad URL; isNewLastBad
     * compares against it so the same URL is not downloaded again. volatile makes a write from
     * whatever thread runs the download callback visible to later reads.
     */
    volatile String lastBadHtml;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case AUDIO_TRACK_INFO_DIALOG_ID:
                // The info view is inflated once per created dialog and its reference kept,
                // because onPrepareDialog refills it each time the dialog is shown.
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setCancelable(true)
                                .setView(trackInfoView);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear showingTrackInfo, so a later save does not
                        // record the dialog as open.
                        showingTrackInfo = false;
                    }
                };

                dialog = builder.setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case GETTING_AUDIO_TRACK_INFO_DIALOG_ID:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling the progress dialog stops the pending task and drops its item.
                // removeDialog discards the cached dialog so the next request builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_AUDIO_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info dialog is refreshed only while showingTrackInfo is set and the view exists.
        // Artist, album, year, status and description each have a heading, a line and a text view,
        // shown together when the field is non-empty and all set to GONE otherwise.
        if (id == AUDIO_TRACK_INFO_DIALOG_ID) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string rather than a
                    // blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll position is restored only when a description is
                            // shown; the early return skips the closing return below.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == GETTING_AUDIO_TRACK_INFO_DIALOG_ID) {
            // Each showing of the progress dialog starts a new fetch for pendingItem. Live streams
            // download a remote status page unless their URL is the last one that failed; all
            // other items read their own tags.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewLastBad(item.url)) {
                        pendingItem = item;
                        RemoteInfoTask.DownloadListener listener = new RemoteInfoTask.DownloadListener() {
                            @Override
                            public void onInfoDownloaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onDownloadError(String url, int errorCode) {
                                // Only these two error codes remember the URL, so the next request
                                // for it skips the download; other errors leave lastBadHtml
                                // unchanged and a later request retries.
                                if (errorCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteInfoTask.ERROR_BAD_URL) {
                                    lastBadHtml = url;
                                }
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    // The URL already failed before, so the dialog opens at once with
                    // ShoutcastInfo.empty(), which showTrackInfo treats like no status at all.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoReceived(final TrackInfo info) {
                        // description is the empty string, so the check further down always picks
                        // item.description for the dialog.
                        final String title = info.title, album = info.album, artist = info.artist, year = info.year, description = "";
                        pendingTask = null;
                        pendingItem = null;
                        // Posting to the activity's handler runs the dialog changes on the thread
                        // that created the activity, whatever thread delivers the callback.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GETTING_AUDIO_TRACK_INFO_DIALOG_ID);
                                    // A tag title wins; an empty or null tag title falls back to
                                    // the playlist item's title.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = description != null && description.length() > 0
                                            ? description : item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(AUDIO_TRACK_INFO_DIALOG_ID);
                                }
                            });
                        }
                    }
                };
                // Assets are opened by path: a non-empty playlist folder is joined with a slash,
                // so folder "radio" and url "a.mp3" give "radio/a.mp3"; a null or empty folder
                // uses the url alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try {
                        String fileName = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset is read by FileInfoTask from
                // its url.
                FileInfoTask task = new FileInfoTask(listener);
                pendingTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GETTING_AUDIO_TRACK_INFO_DIALOG_ID);
                    }
                });
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Pending state is cleared at once, before the posted dialog update runs, so a cancel
        // arriving in between finds no task.
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GETTING_AUDIO_TRACK_INFO_DIALOG_ID);

                    String shoutcast = "";
                    // Without status data the title is the item title alone; a reference
                    // comparison with ShoutcastInfo.empty() selects this branch as well.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        // A non-empty song title is placed under the station title after a blank
                        // line, so "Station" and "Song" become "Station", an empty line, then
                        // "Song".
                        trackInfoTitle = title.length() > 0 ? (item.title + separator + separator + title) : item.title;

                        StringBuilder sb = new StringBuilder();
                        // The status block has five lines: offline when streamStatus is 0 and
                        // online otherwise, then current and unique listeners, peak, maximum and
                        // bitrate.
                        sb.append(getString
                                (info.streamStatus == 0 ?
                                        R.string.metadata_status_offline : R.string.metadata_status_online));
                        sb.append(separator);
                        sb.append(getString
                                (R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString
                                (R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(separator);
                        sb.append(getString
                                (R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(separator);
                        sb.append(getString
                                (R.string.metadata_bitrate, info.bitrate));
                        shoutcast = sb.toString();
                    }
                    trackInfoShoutcast = shoutcast;

                    // Tag fields are blanked so values from a previous file track do not appear
                    // for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(AUDIO_TRACK_INFO_DIALOG_ID);

                    isNewLastBad(item.url);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a ringtone request remembered by
        // requestWriteSettingsPermission resumes once writing is allowed; if it is still denied,
        // the pending pair is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // Returning from ACTION_MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionType != -1) {
                    setRingtoneWithPermission(pendingPermissionCode, pendingPermissionType);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are saved on every pause, so updateList can scroll
        // back to the same row later.
        savePreferences();
        retaining = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving only applies to expandable playlists, and is skipped while the manager is already
        // saving or expanding.
        if (playlistExpandable && !Radio248409_PlaylistManager.isSaving(this) && !Radio248409_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the sync loop stop at its next isCancelled check and keeps onPostExecute
        // from refreshing a stopped screen.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The requested flags cover a bind that has not connected yet; both flags are reset so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Each receiver is unregistered and set to null, which lets the null checks in onStart
        // register a new one on the next start.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views cached by lookups are dropped; a null trackTitleView also makes the next
        // updatePlaybackUi write the title again from the service.
        trackTitleView = null;
        seekBar = null;

        // The time view may be mid-blink and hidden, so it is forced visible when blinking stops.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        stopRefreshIndicator();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Ads are refreshed on restart only for the expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Binding uses the START action and player type 3; the request flag stops a second bind
        // while the first is still connecting.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            final Intent intent = new Intent("com.mivorio.dev550261.app509723.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // One receiver covers the five audio service broadcasts; the actions must match the
        // strings AudioServiceReceiver compares against.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev550261.app509723.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Loaded, not loaded, saved, expanded and error results from the playlist manager all go
        // to PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null, so this does nothing until playerConnection
        // connects and calls it again.
        updatePlaybackUi();
    }

    /**
     * Context menu group ids; they must differ from the literal groups 1 to 4, 6, 14 and 15 that
     * onContextItemSelected also switches on, or the switch would not compile.
     */
    private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID = 11;
    private static final int DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID = 12;
    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;
    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;
    private static final int RESTART_CONTEXT_MENU_GROUP_ID = 18;
    private static final int DELETE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * Looked up on demand and reused by updateControls to swap the play and pause buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int toolbarColor;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev550261.app509723.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Reconciles the cache service's entries for this playlist with files on disk and with what
     * the audio service is playing, then refreshes the list when anything changed. The activity
     * field must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio248409 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Storage and network state are read once per run, so every item in one pass is
                // judged against the same snapshot.
                boolean cachingEnabled = NetworkState.isStorageAvailable();
                boolean autoDownloadEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service plays another playlist, every item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // Loop through the playlist to see if anything's changed
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        boolean itemIsCurrent = item.isSameAs(currentItem);

                        // Only entries the cache service has already loaded are touched; other
                        // tracks are left alone.
                        if (activity.audioCacheService.isLoaded(url)) {
                            // Item is in the cache service's cache, update its state
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.available) {
                                // File marked as available locally
                                if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemAvailable(url, false);
                                    itemChanged = true;
                                }
                            } else {
                                // File not marked as available locally
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemAvailable(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }

                            CacheItem.CacheState itemCacheState = cacheItem.state;
                            // Queued cacheable non-live items start downloading when connected;
                            // this alone does not count as a change for the row refresh.
                            if (autoDownloadEnabled && itemCacheState == CacheItem.CacheState.QUEUED) {
                                // Check auto-download
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadWithoutAutoplay(item.url);
                                }
                            } else if (itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is no longer the service's
                                // current item is set to STOPPED.
                                if (!playlistIsCurrent || !itemIsCurrent) {
                                    // This item is no longer the one being played
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                        }

                        // The current item gets STREAMING or PLAYING while the service plays,
                        // PAUSED when paused, and is skipped otherwise. Because of this, every
                        // pass during playback reports a change and redraws the list.
                        if (playlistIsCurrent && itemIsCurrent) {
                            // Handle the item being played
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            }
                            itemChanged = true;
                        }
                    }
                } else {
                    // Loop through the playlist to see if anything's changed
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String url = item.url;
                        if (activity.audioCacheService.isLoaded(url)) {
                            // Item is in the cache service's cache, update its state
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.available) {
                                // File marked as available locally
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemAvailable(url, false);
                            } else {
                                // File not marked as available locally
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemAvailable(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            itemChanged = true;
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }

            return new Boolean(itemChanged);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean) result;
            // onPostExecute runs on the UI thread; a cancelled run or a pass with no changes
            // leaves the list alone.
            if (!isCancelled() && itemChanged.booleanValue()) {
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

    /**
     * The activity's current list. It may be swapped for the service's instance in
     * playerConnection or for the manager's instance in PlaylistManagerReceiver.
     */
    private Playlist playlist;

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * On connect the UI is refreshed, the blink is resumed for a paused track, the service is
     * given or shares this playlist, and any pending autoplay is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is paused on this playlist, the blinking time display resumes after
            // the activity was recreated.
            if (audioService != null && isPlayingThisPlaylist()) {
                // Handle resuming after activity recreated
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // The service has no tracks, so it takes the activity's playlist with player type
                // 3 and autoplay off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioServicePlaylist)) {
                    // Maintain playlist consistency
                    playlist = audioServicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // Autoplay is allowed only when the service is stopped, or paused on a different
                // playlist; a pause on this same list is left as it is.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit track index from the launch intent wins over the generic pending
                // autoplay of track 0; each is used once and then cleared.
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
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
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // switchToFile and then loadIfNotMissing are called with the two cache file names
            // before the sync task starts, so the task reads entries after both calls.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Radio248409_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio248409.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheEntry = null;
        }
    };
    private AudioCacheController cacheEntry;
    private boolean autoPlayPending;

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers must pass one of TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = -1;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Track to play on launch, read from the "AutoPlayTrack" extra; -1 means none.
     */
    private int autoPlayTrackIndex = -1;
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh indicator should spin but the menu item is not ready yet.
     */
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resource
     * arrays; it decides whether onStop saves and whether a refresh item appears.
     */
    private boolean playlistExpandable;
    private boolean retaining;

    /**
     * Builds share text from an item: the title with album, artist and year in parentheses, and
     * the URL when shareable. For example, title "Evening", album "Live", no artist and year
     * "1999" give "Evening (Live, 1999)". An item without a title uses only its URL, and a null
     * item or one with neither gives the empty string.
     */
    private String getNowPlayingText(AudioItem art) {
        String title = "";
        if (art != null) {
            title = art.title;
            if (title != null && title.length() > 0) {
                String album = art.album;
                String artist = art.artist;
                String year = art.year;
                boolean hasAlbumName = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbumName || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbumName) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (art.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += art.url;
                }
            } else {
                title = "";
                String url = art.url;
                if (url != null && url.length() > 0) {
                    title = art.url;
                }
            }
        }

        // The result is wrapped in the listening_to string, or is empty when there is no title or
        // url.
        String now_playing = title.length() > 0 ? getString(R.string.listening_to, title) : "";
        return now_playing;
    }

    /**
     * -1 means not chosen yet; onCreate replaces it with the default accent color.
     */
    int accentColor = -1;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the activity's playlist to the service and starts the play action at the
        // playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);

                startService(intent);

                String eventName = getEventName();
                String analyticsTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, prev and next are sent to the service.
            // Otherwise only the playlist's cursor moves and the rows are redrawn, with nothing
            // played.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                Playlist.AdvanceReason advanceReason = Playlist.AdvanceReason.MANUAL;
                playlist.next(advanceReason);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and confirms the new
            // state in a toast.
            Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode
                        (Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode
                        (Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF;
            // a missing playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode
                            (Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ALL_TRACKS:
                    setRepeatMode
                            (Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode
                            (Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
            }
        }

    }

    /**
     * Writes the mode to both the activity's and the service's playlist (they may be the same
     * object) and stores its enum name under PLAYLIST_MODE. commit writes synchronously, and an
     * empty or null message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences sp =
                getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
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
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the name
     * is stored under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp =
                getSharedPreferences("com.mivorio.dev550261.app509723.AudioActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Toast toast = null;
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        // One Toast is reused, so quick repeated taps replace its text instead of queuing several
        // toasts.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state still carries the
     * latest status.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Default colors until applyToolbarColors replaces them.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    private void applyToolbarColors(int titleTextColor) {
        // -1 means no title color was given, so it is read from the toolbar theme. When that theme
        // attribute is missing, textColor keeps its previous value.
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = titleTextColor;
            }
        } else {
            textColor = titleTextColor;
        }

        // The secondary color is the theme's accent, falling back to textColor, and starts equal
        // to textColor when no theme resolves.
        secondaryColor = textColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(textColor);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(textColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        // A background of -1 leaves the controls bar color unchanged, while the title color is
        // always reapplied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    private View trackInfoView;
    private boolean timeVisible = false;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private int rotation = -1;

    /**
     * Request code for the write-settings screen; it differs from the ringtone permission request
     * codes 1 to 3 used in onRequestPermissionsResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private void requestWriteSettingsPermission(int ringtoneClicked, int ringtoneType) {
        // The pending pair is stored before the dialog appears so onActivityResult can resume the
        // request; declining or cancelling resets both to -1.
        this.pendingPermissionCode = ringtoneClicked;
        this.pendingPermissionType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev550261.app509723"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    /**
     * All start false; the context menu adds, and onContextItemSelected acts on, ringtone,
     * notification, alarm and share entries only when their flag is true.
     */
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean allowShare = false;
    private boolean showShareAction = false;

    /**
     * -1 in both means no ringtone request is waiting for a permission.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionType = -1;

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android M there is no write-settings permission to ask for, so writing always
        // counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Created with the activity, so it posts to the looper of the thread that built the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick flips the time view between visible and invisible to mark a paused track. It is
     * started on Paused, stopped on other states and in onStop, and each stop also forces the view
     * visible.
     */
    private final RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // Must be assigned before onStart registers the receivers; onCreate always runs first.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio248409_activity_title);

        // The controls stub is filled with the radio controls layout; the play, pause and stop
        // buttons are looked up after inflation, because they live inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getDefault(this);
        }

        boolean restoreTrackInfo = false;
        // Restores the dialog fields, status text and refresh flags written by
        // onSaveInstanceState. restoreTrackInfo notes that a track-info fetch was running.
        if (state != null) {
            showingTrackInfo = state.getBoolean(STATE_SHOWING_TRACK_INFO, false);
            lastBadHtml = state.getString(STATE_LAST_BAD_7_HTML, null);
            pendingItem = state.getParcelable(STATE_GETTING_TRACK_INFO);
            restoreTrackInfo = pendingItem != null;

            trackInfoTitle = state.getString(STATE_TRACK_INFO_TITLE, null);
            trackInfoAlbum = state.getString(STATE_TRACK_INFO_ALBUM, null);
            trackInfoArtist = state.getString(STATE_TRACK_INFO_ARTIST, null);
            trackInfoYear = state.getString(STATE_TRACK_INFO_YEAR, null);
            trackInfoShoutcast = state.getString(STATE_TRACK_INFO_SHOUTCAST, null);
            trackInfoDescription = state.getString(STATE_TRACK_INFO_DESCRIPTION, null);
            trackInfoScrollY = state.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = state.getString(STATE_STATUS_TEXT, null);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = state.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, false);
            refreshNeeded = state.getBoolean(STATE_NEED_REFRESH_ACTION, false);
            playlistExpandable = state.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE, false);
        }

        boolean playFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            playFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Pending autoplay of track 0 only happens on a fresh launch that did not come from the
        // notification.
        autoPlayPending = (state == null && !playFromNotification);

        // When the manager is not already loading, the expandable check picks the source.
        // Expandable lists are loaded by the manager from saved JSON at most 24*60*60*1000 =
        // 86,400,000 ms old, or with age 0 when the info dialog is open or being restored.
        if (!Radio248409_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio248409_track_types, R.array.Radio248409_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxFileAgeMilliseconds = 0;
                if (!showingTrackInfo && !restoreTrackInfo) {
                    maxFileAgeMilliseconds = 24 * 60 * 60 * 1000;
                }

                Intent startIntent = new Intent("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.action.LOAD", null, this, Radio248409_PlaylistManager.class);
                startIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio248409_playlist.json");
                startIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliseconds);
                startService(startIntent);
            } else {
                // Build the playlist from the bundled track resources
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio248409/radio_playlist_509723_550261_248409";
                Playlist.PlaylistSource playlistSource = Playlist.PlaylistSource.AUTOMATIC;
                expander = expander.fromResources(this,
                        R.array.Radio248409_track_files,
                        R.array.Radio248409_track_titles, R.array.Radio248409_track_descriptions, R.array.Radio248409_track_types);
                expander.source = playlistSource;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                updateList();
            }
        } else {
            // A load is already running, for example after a configuration change. On a fresh
            // state the flags are recomputed, and a running expansion starts the indicator, which
            // waits on refreshSpinning until the menu exists.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable
                        (this, R.array.Radio248409_track_types, R.array.Radio248409_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio248409_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void loadPlaylist() {
        // The application context is used for the expand request.
        Intent startIntent = new Intent("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio248409_PlaylistManager.class);

        // An empty playlist with the same name, id and modes is registered with the manager before
        // EXPAND is sent. The expansion result comes back as PLAYLIST_EXPANDED or ERROR_EXPANDING,
        // and both stop the indicator started here.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio248409/radio_playlist_509723_550261_248409";
        Playlist.PlaylistSource playlistSource = Playlist.PlaylistSource.AUTOMATIC;
        expander.source = playlistSource;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        final Playlist newPlaylist = expander.build();

        Radio248409_PlaylistManager.setCurrentPlaylist(newPlaylist);

        startIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILES_RES_ID", R.array.Radio248409_track_files);
        startIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio248409_track_titles);
        startIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio248409_track_descriptions);
        startIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio248409_track_types);
        startIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio248409_playlist.json");
        startIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);

        startRefreshIndicator();
    }

    private void updateList() {
        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as all three listeners; later calls only
        // swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio248409));
        } else {
            // Already have a list: update it
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Scrolls back to the first fully visible row saved by savePreferences, defaulting to
            // 0.
            int index = sp.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a connected service nothing is played and autoPlayPending stays set, so
        // onServiceConnected plays the track later. The rules match that method: an explicit index
        // first, otherwise track 0, and only when the service is stopped or paused on another
        // list.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * The shuffle mode comes from the activity's playlist first, then from the service, and is
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Key in this activity's private preferences, written by savePreferences and read by
     * updateList.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    protected LinearLayoutManager layoutManager;

    private void savePreferences() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // the later scrollToPosition stays in range.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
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
     * True only when both service and playlist exist and the service's playlist isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            // Expanding the action view starts the spinner; refreshSpinning is cleared because the
            // pending start has now happened.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // The menu is not ready yet; start once it has been created
            refreshSpinning = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Needs the cache service to resolve the path; a null or empty file name counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Asks for write storage permission if needed, then sets the ringtone
    private void setRingtoneWithPermission(int ringtoneClicked, int index) {
        // The pending pair is stored before any dialog so onRequestPermissionsResult knows which
        // track to use. The request code passed to requestPermissions is the ringtone kind, 1 to
        // 3.
        pendingPermissionCode = ringtoneClicked;
        pendingPermissionType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio248409.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionCode = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(Radio248409.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneClicked);
            }
        } else {
            // Permission has been granted

            switch (ringtoneClicked) {
                // Kinds 1, 2 and 3 map to ringtone, notification and alarm, the same mapping used
                // in onRequestPermissionsResult and the context menu groups.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionCode = -1;
            pendingPermissionType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // The request code is the ringtone kind set in setRingtoneWithPermission, and
            // pendingPermissionType holds the track index. The pending pair is cleared afterwards
            // whatever the result.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Wifi-only devices have no phone, so a ringtone is of no use there. When no TelephonyManager
     * is returned, the device is treated as a phone.
     */
    private boolean isPhoneAvailable() {
        // Wifi-only devices have no phone, so a ringtone is of no use there

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = true;
        if (telephonyManager != null) {
            isPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return isPhone;
    }

    // Sets the ringtone based on the type passed in.  Uses the current playlist.
    private void setRingtone(int index, int ringtoneType) {

        // "mounted" is the value of Environment.MEDIA_MOUNTED. Live streams and, on devices
        // without a phone, ringtones are refused with a toast; otherwise SetRingtoneService gets
        // the item, folder and type, and reports back through the broadcasts SetRingtoneReceiver
        // listens for.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                // An index outside the playlist leaves item null, which shows
                // could_not_get_selected_item.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String noteTypeName = getRingtoneTypeName(ringtoneType);

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, noteTypeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev550261.app509723.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not available so can't set anything
            String noteTypeName = getRingtoneTypeName(ringtoneType);

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, noteTypeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Try to load ad again
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is written only when the
        // view is not cached, which is the case after onStop or playTrack cleared it.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 is shown as "0:00"; while playing, progressRunnable is
                // scheduled to update the time each second.
                setCurrentTimeText(seekPosition != -1 ? TimeFormat.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Keep position text updated
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reschedules itself every 1000 ms on the seek bar or, without one, on the time view, only
     * while the service reports playing; the first non-playing run ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int currentPosition;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep position text updated
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormat.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Keep position text updated
                        currentTimeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows, and play hides, only while the service is both playing and on this
     * playlist.
     */
    private void updateControls(boolean playing) {
        // Update play/pause button visibility
        boolean playingThisPlaylist =
                playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility = playingThisPlaylist ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility = playingThisPlaylist ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev550261.app509723.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.STATE");
                int playerId = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since valueOf throws for an
                // unknown or null name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateString);
                switch (state) {
                    case Paused:
                        updateControls(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updateControls(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it already shows the no_track
                        // string.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi also restarts the once-a-second position updates.
                        updatePlaybackUi();

                        updateControls(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                }

                // Update the text color for any item playing
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.POSITION_CHANGED".equals(action))  {
                if (seekBar != null) {
                    int positionInMilliseconds = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(positionInMilliseconds);
                    setCurrentTimeText(TimeFormat.format(positionInMilliseconds));
                } else {
                    int positionInMilliseconds = intent.getIntExtra("com.mivorio.dev550261.app509723.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormat.format(positionInMilliseconds));
                }
            } else if ("com.mivorio.dev550261.app509723.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A text arriving while the service is
                // stopped is blanked, unless the current status already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    boolean isPlaying = !(audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped);

                    if (!isPlaying && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev550261.app509723.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("com.mivorio.dev550261.app509723.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev550261.app509723.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    private void savePlaylist() {
        // The playlist is handed to the manager before the SAVE intent, so the object to save is
        // registered when the request arrives.
        Intent startIntent = new Intent("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.action.SAVE", null, this, Radio248409_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.FILENAME", "Radio248409_playlist.json");
        Radio248409_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    // Hands the new playlist to the audio service, keeping its current track selected
    private void syncServicePlaylist(Playlist newlist) {
        if (audioService != null && newlist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers assign playlist before calling, so this compares the service's list with
                // the new one. A service list that is not the same as newlist leaves the service
                // untouched; otherwise its current track is carried over.
                if (!audioServicePlaylist.matches((Object) playlist)) {
                    if (!audioServicePlaylist.isSameAs(newlist)) {
                        return;
                    }
                    // The service list's index is kept when its item is the service's current
                    // item. Otherwise the current item is looked up in newlist, first by equality
                    // and then by URL; for example, a track at index 3 in both lists keeps index
                    // 3.
                    int signatureTrackIndex = audioServicePlaylist.getCurrentIndex();
                    if (signatureTrackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(signatureTrackIndex), audioService.getCurrentItem())) {
                        AudioItem signatureItem = audioService.getCurrentItem();
                        if (signatureItem != null) {
                            signatureTrackIndex = newlist.indexOf(signatureItem);
                            if (signatureTrackIndex == -1) {
                                signatureTrackIndex = newlist.indexOfUrl(signatureItem.url);
                            }
                        } else {
                            signatureTrackIndex = -1;
                        }
                    }

                    if (newlist.isValidIndex(signatureTrackIndex)) {
                        newlist.setCurrentIndex(signatureTrackIndex);
                    }
                }

                // Set the audio service state based on the new playlist
                newlist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newlist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before playlist is replaced, so it tells whether the service was using
                // the old list or had none.
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the old playlist's shuffle mode carries
                // over to the new one while repeat resets to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newlist = Radio248409_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();

                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        // Handle resuming after activity recreated
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from resources instead.
                loadPlaylist();
            } else if ("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newlist = Radio248409_PlaylistManager.getCurrentPlaylist();
                if (newlist != null) {
                    playlist = newlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateList();

                    // No savePlaylist here, since the expand request from loadPlaylist already
                    // carries SAVE_AFTER_EXPANDING.
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The indicator stops even when the manager returned no playlist.
                stopRefreshIndicator();
            } else if ("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saving doesn't change the playlist instance in the activity, nothing to do
            } else if ("com.mivorio.dev550261.app509723.Radio248409.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must be a PlaylistStatus name; only an expansion error changes
                // the screen, by stopping the indicator.
                String statusString = intent.getStringExtra("com.mivorio.dev550261.app509723.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item ids are track indexes, as set in onCreateTrackContextMenu; -1 is not a track and
        // goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound. The
                // write-settings permission is asked for first when missing; otherwise storage
                // permission is checked next.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                // Shares getNowPlayingText for the chosen track, falling back to the accent-color
                // text when that is empty.
                if (allowShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String title = getNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        AccentColors.getName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 6:
                // Showing the progress dialog runs onPrepareDialog, which starts fetching details
                // for pendingItem.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean local = audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(GETTING_AUDIO_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_CONTEXT_MENU_GROUP_ID:
                // Only cacheable non-live tracks are downloaded. The play intent names the track,
                // player type 3, playlist id, manager prefix and title, and carries a
                // PendingIntent that loads the saved playlist JSON; the download is given that
                // play intent to start later.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final AudioItem clickedItem = audioItem;
                        Intent playIntent = new Intent("com.mivorio.dev550261.app509723.audio.action.PLAY",  null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_MANAGER_PREFIX", Radio248409_PlaylistManager.getActionPrefix());

                        final String title = clickedItem.title;
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev550261.app509723.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Radio248409_PlaylistManager.createLoadIntent(this, "Radio248409_playlist.json");
                        playIntent.putExtra("com.mivorio.dev550261.app509723.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        // PendingIntent with flag 0 hands back an existing matching intent
                        // unchanged, and extras are not part of that match. Each download
                        // therefore gets its own request code from IdGenerator.next(). A shared
                        // code would let a later download reuse an earlier intent that still
                        // carries the older TRACK_INDEX.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service gets the call directly; otherwise a DOWNLOAD
                        // intent carries the same URL, autoplay flag and play intent.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(clickedItem.url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", clickedItem.url);
                                intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        String eventName = getEventName();
                        String analyticsTitle = getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Starts a download with autoplay off, through the bound service or a
                        // DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadWithoutAutoplay(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                        return true;
                    }
                }
                break;

            case 14:
            case 15: {
                // Groups 14 and 15 both simply play the chosen track.
                playTrack(itemId);

                String eventName = getEventName();
                String analyticsTitle = getActivityTitleForAnalytics();
                return true;
            }

            case PAUSE_CONTEXT_MENU_GROUP_ID:
                // Pause the selected track if it is the current one
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case STOP_CONTEXT_MENU_GROUP_ID:
                // Stop the selected track if it is the current one
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;

            case RESTART_CONTEXT_MENU_GROUP_ID:
                // Rewind the selected track to its beginning
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // The current track is sought to 0 and its stored progress reset; any other
                    // track only has its progress reset, and only when the cache service is bound.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUrl(itemId), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case DELETE_CONTEXT_MENU_GROUP_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev550261.app509723.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev550261.app509723.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group the switch knows reports the item as consumed, even when its action was
        // skipped.
        return true;
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the playlist before the adapter lookup, and a null adapter item
            // or missing service means nothing is played.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev550261.app509723.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Clearing the cached view makes updatePlaybackUi write the new track's title.
            trackTitleView = null;

            // Bind to the service if this activity is not bound yet
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * All entries share order 0, so they appear in the order they are added.
     */
    private static final int CONTEXT_MENU_ORDER = 0;

    @Override
    public void onTrackClick(int trackIndex) {
        // Play clicked item
        if (trackIndex < 0) {
            return;
        } else {
            playTrack(trackIndex);
        }

        String eventName = getEventName();
        String analyticsTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id is the number
        // onContextItemSelected switches on. The ringtone entry is also hidden on devices without
        // a phone.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, CONTEXT_MENU_ORDER, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (allowRingtone && isPhoneAvailable()) {
                menu.add(1, index, CONTEXT_MENU_ORDER, R.string.audio_context_menu_ringtone);
            }

            if (allowNotificationSound) {
                menu.add(2, index, CONTEXT_MENU_ORDER, R.string.audio_context_menu_notification_sound);
            }

            if (allowAlarmSound) {
                menu.add(3, index, CONTEXT_MENU_ORDER, R.string.audio_context_menu_alarm_sound);
            }

            if (allowShare) {
                menu.add(4, index, CONTEXT_MENU_ORDER, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * True for any non-null URL that differs from the last failed one; with lastBadHtml null,
     * every non-null URL counts as new.
     */
    private boolean isNewLastBad(String html) {
        boolean result = (html != null) && !html.equals(lastBadHtml);
        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the service reference dropped before the base class
        // finishes destroying the activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }
}
