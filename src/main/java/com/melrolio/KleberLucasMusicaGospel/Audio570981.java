/*
 * Shows one audio playlist as a list, plays it through a bound audio service, and keeps the seek
 * bar, title, play and pause buttons and shuffle and repeat icons in step with that service. The
 * playlist is either built at once from array resources or loaded and expanded by a
 * playlist-manager service, which reports back by local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the audio and cache services and registers the receivers, and onStop
 * saves the playlist, cancels the cache sync, unbinds and unregisters, so the cache service and
 * receivers exist only between those two calls. Row context menus set a track as a ringtone,
 * notification or alarm sound after a chain of permission steps, share it, show its metadata
 * through background lookup tasks and two managed dialogs, or drive cache downloads. Shuffle and
 * repeat modes are saved in shared preferences, and the saved values take priority over the
 * playlist's own modes.
 */
package com.melrolio.KleberLucasMusicaGospel;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
 * Passed three times to the PlaylistAdapter constructor in refreshTrackList and registered on
 * every transport button in onCreate, so one instance handles both row clicks and row context
 * menus as well as the player controls.
 */
public class Audio570981
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener {

    private static boolean firstRun = true;

    /**
     * Static, so every instance of the screen uses the same checker; isParentReachable queries it
     * with the "material" key on each call.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Only written by onToolbarSwatchReady when a real swatch colour arrives, and then used as the
     * background of the inflated controls bar.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several checks
     * compare it with the no_track string to decide whether the title must be refreshed or
     * blanked, and it is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Set when audioConnection receives its binder and cleared only in onDestroy, so after onStop
     * it can still point at the service although the binding is gone; the code that uses it tests
     * it for null first.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    private boolean cacheBound;

    /**
     * Non-null only between cacheConnection receiving its binder and onStop. Download, delete and
     * cancel actions fall back to starting the cache service with an explicit intent while it is
     * null.
     */
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * At most one sync runs at a time: startCacheSync only replaces this task when it is null or
     * finished, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated by onCreateDialog for dialog 2 and later filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view to remember how far the description was scrolled.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the description inside the info dialog; reset to 0 for each new lookup,
     * captured on save and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * The track-info fields are written just before showDialog(2), read by onPrepareDialog, and
     * saved and restored with the instance state, so a recreated dialog shows the same text
     * without a new lookup.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Item whose metadata lookup is running or about to start. It is saved as a parcelable while
     * set, and a restored non-null value makes onCreate treat a track-info dialog as pending.
     */
    AudioItem pendingItem;

    /**
     * The running lookup task, if any; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by every completion path.
     */
    TrackInfoTask metadataTask;

    /**
     * URI of a station whose status page answered with a non-zero status but no current song.
     * isDifferentFromLastUrl rejects it, so the next info request for that station skips the
     * remote lookup and shows empty metadata.
     */
    volatile String lastBadUrl;

    /**
     * True when the track resources describe a playlist that the manager service must expand; it
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    private boolean pendingRefresh;

    private boolean retainedConfig;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu runs, and stays null when the refresh item is removed;
     * showRefreshAction and hideRefreshAction act on it only when set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh spinner that was requested before the menu existed, so
     * onCreateOptionsMenu can start it; also saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved with the instance state.
     */
    private boolean needRefresh;

    /**
     * True while the info dialog is meant to be visible; the OK button and cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private AdContainer adHolder;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Channel id looked up in onCreate when still -1; share actions use its channel name as
     * fallback text.
     */
    int selectedIndex = -1;

    /**
     * Request code 1, 2 or 3 of a ringtone, notification or alarm request, kept together with
     * pendingTrackIndex across the rationale dialog, the write-settings screen and the permission
     * callback; -1 in either field means nothing is pending.
     */
    private int pendingRequestType = -1;

    private int pendingTrackIndex = -1;

    private PodcastPlayerType playerType = PodcastPlayerType.STREAM;

    private Toast toast = null;

    /**
     * Accent and icon colours start at this default and are replaced by applyThemeColors as soon
     * as theme or swatch colours are known.
     */
    private int accentColor = 0xDFFFFFFF;

    private int iconColor = 0xDFFFFFFF;

    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart
     * does not bind twice; onStop unbinds when this or serviceBound is set and resets both.
     */
    private boolean bindRequested = false;

    /**
     * These flags gate which entries the row context menu offers and whether the share item stays
     * in the options menu; each context action checks its flag again before acting.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * Visibility the blink runnable applies next; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so its posted runnables run on the main thread; lookup callbacks
     * use it to touch dialogs and fields there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, either
     * by onServiceConnected or by refreshTrackList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the steps below test
            // audioService for null, so a missing service leaves the screen in its stopped state.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Runs before the playlist reconciliation, so the seek bar and buttons first reflect
            // whatever the service is already doing.
            updateSeekBar();
            // A service paused on this screen's playlist makes the elapsed time label blink, just
            // as a Paused broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists. A service holding a non-empty playlist that
            // isSamePlaylist with ours gives its instance to the screen, so both share one current
            // index and state; a service with no playlist or an empty one receives ours. A service
            // playing a different playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        // Start position 0 and no resume request, so the next play command starts
                        // the chosen track from its beginning.
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it is given this screen's playlist
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                }

                // An autoplay request from the launching intent wins over a pending refresh;
                // either one starts playback once and is then cleared so a reconnection does not
                // restart it.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Mode icons are refreshed last because getShuffleMode and getRepeatMode may fall back
            // to the playlist or service just set.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference and bindRequested
            // stays set, so onStart does not bind again before onStop resets it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // The service is given both cache file names before the first sync, and startCacheSync
            // is called here because it does nothing while audioCacheService is null.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio570981_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the ad holder; audioCacheService itself is only cleared in
            // onStop.
            cacheBound = false;
            adHolder = null;
        }

    };

    // Toggles the elapsed time label while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label is found lazily by setCurrentTimeText, so ticks before that lookup do
            // nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and elapsed time once, then reschedules itself one second later only
     * while the service reports playing, so the loop ends on its own when playback pauses or
     * stops.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the label shows 0:00; for
                    // example 75000 ms would be shown by TimeFormatter as the elapsed time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Posted on the seek bar, so the loop is tied to that view; updateSeekBar and
                    // the Playing broadcast start it again later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    //~ Methods ...................................................................................................................................

    private String describeItem(AudioItem item) {
        // Builds the share text for one item. A title with metadata becomes, for example, title
        // "Song", artist "Ann", year "2001" giving "Song (Ann, 2001)", plus a space and the URI
        // when the item has a shareable URI. An item without a title uses its URI alone, and a
        // null item leaves the description empty; the result is always wrapped in the listening_to
        // string.
        String description = "";
        if (item != null) {
            description = item.title;
            if (description == null || description.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Each present field is joined with ", " in artist, album, year order, and the
                // brackets are added only when at least one of them is present.
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Continues a ringtone request once system-settings access is known. Without the storage
     * permission it asks for it, showing a rationale dialog first when the platform says so, and
     * uses the request type 1 to 3 as the request code so onRequestPermissionsResult can finish
     * the job. With the permission it acts at once and clears the pending request.
     */
    private void requestStoragePermissionAndSet(int ringtoneType, int index) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // The positive button requests the permission with pendingRequestType as code;
            // negative, any other button or cancel clears both pending fields so a later callback
            // does nothing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio570981.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system permission prompt appears directly; its
                // answer arrives in onRequestPermissionsResult with ringtoneType as the request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // request codes 1..3 map to the ringtone types 1, 2 and 4
            switch (ringtoneType) {
                case 1:
                    setAsRingtoneOrSound(index, 1);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, 2);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, 4);
                    break;
                default:
                    break;
            }

            // Cleared after acting, because the request is complete and no callback will follow.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, allowing a cached copy up
     * to maxAge milliseconds old; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent(
                "com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.action.LOAD", null, this,
                                             Audio570981_PlaylistManager.class
        );
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILENAME", "Audio570981_playlist.json");
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info-dialog fields for a live stream. With station data, the status text has five
     * lines: online or offline from a non-zero status, current and unique listeners, peak, maximum
     * and bitrate. Artist, album and year are always cleared because a station lookup provides
     * none of them.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo result) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity. Only that exact instance is treated as "no
        // metadata".
        if (result != null && result != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // The status-page title is appended after a blank line only when it is given and
            // non-empty. For example, "Station" and "Song" give "Station\n\nSong".
            trackInfoTitle = result.getCurrentSong() != null && result.getCurrentSong().length() > 0 ? item.title + newline + newline + result.getCurrentSong() : item.title;
            // Any non-zero status counts as online; 0 counts as offline.
            int id = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcast = getString(id) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both task and pending item are cleared first, so a rotation after this point does not
     * restart the lookup. The dialog work is posted to the main thread, unless the activity is
     * already destroyed.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null && getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is rebuilt fresh
                    // the next time a lookup shows it.
                    removeDialog(3);
                    // Fields are written before showDialog(2), because onPrepareDialog reads them
                    // while the dialog is being shown.
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the plain icon colour, while SHUFFLE keeps the
     * current drawable and only tints it with the accent colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int tint;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = iconColor;
                    break;
                case SHUFFLE:
                    tint = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and to the service's playlist and reshuffles each
     * one when shuffling is turned on. The service's playlist is reshuffled only when it is not
     * shared with the screen's playlist, so a shared list is not shuffled twice. The mode is then
     * committed to preferences, where getShuffleMode reads it before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.isSharedWith(this.playlist) : true)) {
                playlist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call that follows straight
                // after already sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the icon colour, ONE_TRACK the repeat-one icon in the
     * accent colour, and ALL_TRACKS the plain icon in the accent colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int tint;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist, refreshes the icon and commits
     * the mode to preferences, where getRepeatMode reads it first; a toast appears only when a
     * message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Both buttons share one click listener, which tells them apart by the button constant, and
     * the cancel listener covers back presses and touches outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only while the service holds this
     * screen's playlist, so a service playing another playlist still shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isCachedFilePresent(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getPath(file)).exists();
    }

    /**
     * False for a null URI and for the station remembered in lastBadUrl; a false result sends
     * onPrepareDialog straight to empty station metadata.
     */
    private boolean isDifferentFromLastUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Used when the app may not write system settings. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * the pending request from there; negative or cancel clears it.
     */
    private void requestWriteSettingsFlow(int ringtoneType, int index) {
        pendingRequestType = ringtoneType;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.melrolio.KleberLucasMusicaGospel"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void syncServicePlaylist(Playlist playlist) {
        // Without a service or a new playlist nothing happens. When the service has no playlist,
        // the new one is handed over as is.
        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                // When the service already shares this screen's playlist object, only the player
                // state is copied. A service holding an unrelated playlist keeps it, and the
                // method returns without handing anything over.
                if (!audioPlaylist.isSameObject(this.playlist)) {
                    if (!audioPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Keeps the service's current index when that slot still holds the playing
                    // item; otherwise the playing item is searched in the new list, first as an
                    // item and then by URI. For example, a track at index 3 that moved to index 5
                    // after expansion is found at 5 by indexOf.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // receives it, so rows show the right play state.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With secondary -1 the accent colour is derived from the toolbar theme's text colour,
     * otherwise the given colour is used. The icon colour is then derived from the theme text and
     * the accent, or equals the accent when no toolbar theme resolves. Buttons, time labels and
     * title get the accent; shuffle and repeat get the icon colour.
     */
    private void applyThemeColors(int secondary) {
        if (secondary == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemeTextColor(this, themeRes));
            }
        } else {
            accentColor = secondary;
        }
        iconColor = accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeTextColor(this, themeRes), accentColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        view = findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a device with telephony. Each failure shows a long toast and stops. On success
     * the SetRingtoneService receives the item, its folder and the ringtone type.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily because onStop clears some cached views and layouts may lack
     * the label; a missing view is ignored.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The item comes from the adapter, so nothing plays before
     * refreshTrackList has set one. The service is started with its play action and the index, so
     * it keeps running beyond the binding, and it is bound here when no binding exists yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar, which treats a null
            // view as "title unknown", load the now-playing text from the service.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                // Already bound, so the seek bar is updated at once; otherwise onServiceConnected
                // does it.
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps ringtone types 1, 2 and 4 to the ringtone, notification sound and alarm sound names;
     * any other value throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type) {
        int msgId;
        switch (type) {
            case 1:
                msgId = R.string.ringtone;
                break;
            case 2:
                msgId = R.string.notification_sound;
                break;
            case 4:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(msgId);
    }

    /**
     * statusText is updated even when no title view exists, so the saved instance state still
     * holds the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from this screen's track resources. A new
     * playlist carrying this screen's id, modes and class name is published through
     * setCurrentPlaylist before the service starts; the four resource array ids describe the
     * tracks, and SAVE_AFTER_EXPANDING asks for the result to be saved. The refresh spinner runs
     * until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                             Audio570981_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio570981/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist current = builder.build();
        Audio570981_PlaylistManager.setCurrentPlaylist(current);

        intent.putExtra(
                "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570981_track_files
        );
        intent.putExtra(
                "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570981_track_titles
        );
        intent.putExtra(
                "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570981_track_descriptions
        );
        intent.putExtra(
                "com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570981_track_types
        );

        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILENAME", "Audio570981_playlist.json");
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls swap its
     * playlist. It then restores the scroll position, starts a cache sync and handles autoplay.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio570981
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        startCacheSync();

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist;
            // a service paused on this same playlist is left alone. The request is cleared either
            // way, so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean change = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !change)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!pendingRefresh) {
                    return;
                }
                boolean change = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !change)) {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.melrolio.KleberLucasMusicaGospel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF by default whenever preferences exist, so the playlist and
     * service fallbacks are reached only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Same rule as loadRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    private void startCacheSync() {
        // Runs once the cache service is connected and a playlist is shown; onStop cancels it.
        if (audioCacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this reference from its
            // background thread.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 on a first
     * run.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's player state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again when onStop has cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist with this screen's, whether
     * it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so it always counts as
     * allowed.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device with no telephony manager counts as having telephony; only PHONE_TYPE_NONE counts
     * as a device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the flag asks
     * onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            pending = false;
        } else {
            // the menu is not ready yet, so show the progress once it is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not show a spinner for a
     * finished refresh.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The view is looked
     * up again on each call because onStop clears it.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service holding this screen's playlist enables seeking; in every other case
            // the controls are reset to the no-track state below.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The now-playing text is loaded only when no title is known yet, so a title
                    // set by broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    String curTime;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        curTime = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        curTime = "0:00";
                    }
                    setCurrentTimeText(curTime);

                    int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

                    // Starts the one-second progress loop only while playing; a paused track keeps
                    // its last position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int seekTo, boolean fromUser) {
                        // Only drags by the user seek, and only while the service plays this
                        // playlist; the label follows the thumb in both cases.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(seekTo);
                            }
                            setCurrentTimeText(TimeFormatter.format(seekTo));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // Rows are redrawn so none of them keeps a playing or paused state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static holder, then asks the manager service to
     * write it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.action.SAVE", null, this,
                                             Audio570981_PlaylistManager.class
        );
        intent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILENAME", "Audio570981_playlist.json");
        Audio570981_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Without a known time label nothing happens; otherwise the label is made visible so it does
     * not stay hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative row ids are ignored; any other id starts that row through playTrackAt.
     */
    @Override
    public void onPlaylistItemClick(int itemId) {
        if (itemId < 0) {
            return;
        }

        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and the row position as its item id, which
     * onContextItemSelected reads back. The ringtone entry also needs a device with telephony.
     */
    @Override
    public void onCreatePlaylistItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for rows whose item exists.
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570981_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If access is now granted the
     * pending request continues with the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this screen's playlist and starts at the playlist's current index, or
     * 0 without a playlist. Pause and stop send the service's own actions.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays another playlist, previous and next only move this
                // playlist's selection and redraw the rows, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes and confirms with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id carrying the row position; an item id of -1
     * goes to the superclass. Every handled group returns true even when its checks stop it from
     * acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch (item.getGroupId()) {
            // The lookup itself starts in onPrepareDialog when dialog 3 is shown and pendingItem
            // is set.
            case 6:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                return true;

            // Ringtone, notification and alarm each run through the write-settings step first when
            // needed, and then through the storage-permission step, with request types 1, 2 and 3.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                    } else {
                        requestWriteSettingsFlow(1, itemId);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                    } else {
                        requestWriteSettingsFlow(2, itemId);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSystemSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                    } else {
                        requestWriteSettingsFlow(3, itemId);
                    }
                }
                return true;

            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(itemId);
                        if (playlistItem != null) {
                            String text = describeItem(playlistItem);
                            // Falls back to the channel name when the item text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ChannelInfo.getChannelName(this, selectedIndex));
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

            // Downloads a non-live item and plays it when done. The play command is wrapped in a
            // PendingIntent together with the playlist id, the manager's action prefix, the title
            // and a second PendingIntent that loads this screen's playlist file. The download is
            // started through the bound cache service, or otherwise by an intent to the cache
            // service with autoplay set.
            case 11:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        int reqStartPreview = RequestCodes.next();
                        Playlist previewPlaylist = playlist;
                        String previewTitle = playlistItem.title;
                        Intent playIntent = new Intent(
                                "com.melrolio.KleberLucasMusicaGospel.audio.action.PLAY", null, this, AudioService.class
                        );
                        playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYER_TYPE", 0);
                        if (previewPlaylist != null) {
                            playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYLIST_ID", previewPlaylist.id);
                        }
                        playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio570981_PlaylistManager.getActionPrefix());
                        if (previewTitle != null && !previewTitle.isEmpty()) {
                            playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TITLE", previewTitle);
                        }
                        Intent loadIntent = Audio570981_PlaylistManager.createLoadIntent(this, "Audio570981_playlist.json");
                        playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, reqStartPreview, playIntent, 0);

                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadItem(playlistItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent dlIntent = new Intent(
                                        "com.melrolio.KleberLucasMusicaGospel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class
                                );
                                dlIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", playlistItem.uri);
                                dlIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(dlIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;

            // Download only, without autoplay, by the bound cache service or else by an intent to
            // it.
            case 12:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null && playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.melrolio.KleberLucasMusicaGospel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(playlistItem.uri);
                        }
                    }
                }
                return true;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        audioCacheService.cancelDownload(playlistItem.uri);
                    }
                }
                return true;

            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause applies only when this row is the current track of this playlist in the
            // service; group 17 applies the same rule to stop.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;

            // Restarts the row from its beginning: the current track is rewound in the service,
            // and for any row the cache service records 0 for its URI when bound. Rows are redrawn
            // only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIndex(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemIndex(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Deletes the cached copy, either directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(itemId);
                    if (playlistItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent(
                                    "com.melrolio.KleberLucasMusicaGospel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class
                            );
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteItem(playlistItem.uri);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the screen, restores the saved state, then chooses the playlist source: a load
     * through the manager for an expandable playlist, a playlist built from resources otherwise,
     * or nothing when the manager is already busy and will broadcast the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio570981_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file, which
            // onToolbarSwatchReady looks up to colour the controls bar.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (selectedIndex == -1) {
            selectedIndex = ChannelInfo.getChannelId(this);
        }

        boolean trackInfoPending;
        // Restores the track-info fields, the title and the refresh flags. A restored pendingItem
        // also counts as a pending info dialog, so the lookup can be shown again.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay index is read on every creation; it is used once the adapter and the
            // service both exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // When the manager is idle an expandable playlist is loaded, and any other playlist is
        // built from the four track arrays and shown at once.
        if (!Audio570981_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio570981_track_types, R.array.Audio570981_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                // a restored dialog reloads at once, otherwise a cached playlist up to a day old is used
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio570981/playlist_0";
                builder = builder.fromResources(
                        this, R.array.Audio570981_track_files, R.array.Audio570981_track_titles, R.array.Audio570981_track_descriptions,
                        R.array.Audio570981_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        } else {
            // The manager is busy; on a fresh start expandability is still computed so the refresh
            // item appears, and the spinner shows while it saves or expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio570981_track_types, R.array.Audio570981_track_files
                );
                needRefresh = playlistExpandable;
            }
            if (Audio570981_PlaylistManager.isSavingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme's default colours until onToolbarSwatchReady supplies the swatch
        // colours.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the info dialog, whose OK button and cancel clear showingTrackInfo. Dialog 3 is
     * the progress dialog, whose cancel stops the running lookup and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task does nothing here; the task's own onCancelled
                        // path then shows the info dialog.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned to the toolbar when enabled. The refresh item is kept only when
     * needRefresh is set, and a spinner requested earlier is started now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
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
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * The running lookup is cancelled so its callbacks do not try to show dialogs on a destroyed
     * activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // The list position is saved before the rebuild so refreshTrackList can scroll back to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            // Share text prefers the service's now-playing text plus the playing item's shareable
            // URI, then the screen's current item through describeItem, and finally the channel
            // name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ChannelInfo.getChannelName(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            default:
                break;
        }

        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedConfig = false;
    }

    /**
     * Dialog 2 fills each section from the track-info fields and hides the heading, divider and
     * text of every empty one. Dialog 3 starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling earlier would be limited by the old height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use a remote station lookup unless the station is the remembered bad
            // URL; asset files read their tags from the asset file descriptor; other items read
            // them from the URI. Without a pending item, an info dialog saying there is no current
            // track appears.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream equal to lastBadUrl or without a URI skips the remote query and
                    // opens the dialog with empty station data.
                    if (isDifferentFromLastUrl(item.uri)) {
                        pendingItem = item;
                        AsyncTaskCompletion<String, Boolean, StreamInfo> completionCode = new AsyncTaskCompletion<String, Boolean, StreamInfo>() {
                            @Override
                            public void onPreExecute() {}

                            @Override
                            public void onProgressUpdate(Boolean... online) {}

                            @Override
                            public void onCancelled() {
                                metadataTask = null;
                                pendingItem = null;
                                // A station lookup that the user cancelled still opens the info
                                // dialog, with empty metadata.
                                showTrackInfo(item, StreamInfo.empty());
                            }

                            @Override
                            public void onPostExecute(StreamInfo result) {
                                // remember a station whose status page gave no title, so it is not queried again
                                if (result != null && result.status != 0
                                        && (result.getCurrentSong() == null || result.getCurrentSong().length() <= 0)) {
                                    lastBadUrl = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        RemoteInfoTask task = new RemoteInfoTask(completionCode);
                        metadataTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingItem = item;
                AsyncTaskCompletion<String, Void, TrackInfo> completionCode = new AsyncTaskCompletion<String, Void, TrackInfo>() {
                    @Override
                    public void onPreExecute() {}

                    @Override
                    public void onProgressUpdate(Void... n) {}

                    @Override
                    public void onCancelled() {
                        metadataTask = null;
                        pendingItem = null;
                        // A cancelled file lookup opens the dialog only when the item has a
                        // description and the activity is not destroyed.
                        if (handler != null && getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    if (item.description != null) {
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onPostExecute(TrackInfo result) {
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    // A non-empty title read from the track wins over the playlist
                                    // title; the artist comes from the result as well.
                                    if (result != null) {
                                        trackInfoArtist = result.artist;
                                        trackInfoTitle =
                                                result.title != null && result.title.length() > 0 ? result.title :
                                                item.title;
                                    } else {
                                        trackInfoArtist = "";
                                        trackInfoTitle = item.title;
                                    }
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
                    AssetInfoTask task = new AssetInfoTask(completionCode);
                    metadataTask = task;
                    try {
                        String url = item.uri;
                        String folder = playlist.folder;
                        // Assets live under the playlist folder when one is set; for example
                        // folder "music" and URI "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoTitle = item.title;
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask task = new StreamInfoTask(completionCode);
                metadataTask = task;
                task.execute(item.uri);
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoTitle = getString(R.string.no_current_track);
                        trackInfoDescription = "";
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the saved modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int targetId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(targetId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, and a grant acts on the saved
     * row. A denial does nothing further, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist the stored manager status decides: EXPANDED rebuilds it, and
     * SAVED loads the saved file, accepting a copy up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio570981_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the activity state in case of screen rotation, language change, etc.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        // Stored only while a lookup is running, so a recreated activity can restart it.
        if (pendingItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedState.putString("LastBad7Html", lastBadUrl);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view; without a visible dialog the key is
        // not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefresh);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service once per start and the cache service on every start, then registers
     * the three local receivers, each only when not already registered, and refreshes the seek
     * bar.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bind while the first connection has not arrived yet.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.melrolio.KleberLucasMusicaGospel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, as onStop always releases it.
        bindService(new Intent("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called at the end so controls reflect a service that was already bound before this
        // start.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is still expanding it, then cancels the
     * cache sync, unbinds both services, unregisters all receivers, drops the cached views so the
     * next start looks them up again, and hides the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio570981_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Each bind made since onStart is released, connected yet or not, and bindRequested is
        // reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        // The cache service reference is dropped with the binding, so menu actions use intents
        // until the next connection.
        audioCacheService = null;

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Sets the colors for the player controls once the toolbar color is known.
     *
     * @param swatchColor The background color of the toolbar, or -1 when it is not known.
     * @param secondary   The secondary color of the palette swatch, or -1 to use the theme's default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int secondary) {
        // A swatch colour of -1 leaves the controls bar background unchanged, but the colours are
        // applied in every case.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = findViewById(R.id.music_controls); // ViewStub layout result
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondary);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the screen's
     * own, a missing saved playlist triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when a service exists and holds
                // either no playlist or one that isSamePlaylist with the old screen playlist. For
                // example, a service playing another screen's list gives false, so it keeps
                // playing that list.
                boolean attachToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio570981_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes are read before the swap, so the saved preferences win over
                    // whatever the loaded file holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list refresh so the current index
                    // matches the playing track when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // The loaded playlist, now carrying the current modes and index, is written
                    // back to the file.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so the playlist is rebuilt from the track
                // resources instead.
                expandPlaylist();
                return;
            }

            if ("com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio570981_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts are inspected; a status of ERROR_EXPANDING stops the spinner.
            // A status name that is not a PlaylistStatus constant makes valueOf throw.
            if (!"com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.melrolio.KleberLucasMusicaGospel.Audio570981.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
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

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Mirrors service broadcasts in the controls, but ignores all of them while the service holds
     * a playlist other than this screen's.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            String title;
            if ("com.melrolio.KleberLucasMusicaGospel.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.STATE");
                intent.getIntExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and resets the time; Stopped resets the seek
                // bar and blanks the title; Playing restarts the seek bar updates; Paused shows
                // play and makes the time blink. Rows are redrawn afterwards so their state icons
                // follow.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it is not already the no-track text, so
                        // that message stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.melrolio.KleberLucasMusicaGospel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.melrolio.KleberLucasMusicaGospel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                title = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no-track string; a text arriving
                // while the service is stopped is blanked unless the title already reads no-track.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if (!"com.melrolio.KleberLucasMusicaGospel.broadcast.TRACK_CHANGED".equals(action)
                    && "com.melrolio.KleberLucasMusicaGospel.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message when one is given.
                title = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }

    }

    /**
     * Brings the cache service's records in line with the files on disk and with playback, on a
     * background thread, and redraws the rows when anything changed. It reads the activity's
     * fields directly, so it must be cancelled in onStop before the services go away.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, String, Object> {

        Audio570981 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Without a service only file checks run; with one, stale playing states are also cleared
         * and the current item's state is set.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean sync = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isOnline = NetworkState.isConnected();
                boolean isWifi = NetworkState.isWifi();

                if (activity.audioService != null) {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem currentItem;
                    if (isCurrent) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        // matches decides which row the service is playing; when the service holds
                        // another playlist the empty item is used, and isCurrent is false anyway.
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            boolean fileExists;
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            // An entry marked as cached keeps its flag only when its file is
                            // confirmed to exist; otherwise the flag is cleared.
                            if (cacheItem.inCache) {
                                fileExists = false;
                                if (isOnline) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            String path = activity.audioCacheService.getPath(cacheItem.filename);
                                            File f = new File(path);
                                            fileExists = f.exists();
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    sync = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                fileExists = false;
                                if (isOnline) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            String path = activity.audioCacheService.getPath(cacheItem.filename);
                                            File f = new File(path);
                                            fileExists = f.exists();
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                }
                                sync = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only on Wi-Fi and only for downloadable,
                            // non-live items.
                            if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A playing or streaming state left on any row other than the
                                // service's current track is turned into STOPPED.
                                if (!isCurrent || !isCurrentItem) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    sync = true;
                                }
                            }
                        }
                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service leaves it as it
                        // is.
                        if (isCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                }
                                sync = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                sync = true;
                            }
                        }
                    }
                } else {
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUrl = item.uri;
                        if (activity.audioCacheService.hasItem(itemUrl)) {
                            boolean fileExists;
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                            if (cacheItem.inCache) {
                                fileExists = false;
                                if (isOnline) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            String path = activity.audioCacheService.getPath(cacheItem.filename);
                                            File f = new File(path);
                                            fileExists = f.exists();
                                        }
                                    }
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUrl, false);
                                    sync = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                fileExists = false;
                                if (isOnline) {
                                    if (activity.audioCacheService != null) {
                                        if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
                                            String path = activity.audioCacheService.getPath(cacheItem.filename);
                                            File f = new File(path);
                                            fileExists = f.exists();
                                        }
                                    }
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(itemUrl, true);
                                } else {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                }
                                sync = true;
                            }
                        }
                    }
                }
            }

            return sync;
        }

        /**
         * Redraws the rows only when the background pass changed at least one record and the list
         * still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean sync = (Boolean) result;
            if (!isCancelled() && sync && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
