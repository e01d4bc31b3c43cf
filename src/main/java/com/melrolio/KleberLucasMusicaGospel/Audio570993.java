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
import android.content.res.AssetFileDescriptor;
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
 * Acts as the click listener for the transport buttons and as both PlaylistAdapter listener
 * interfaces. Row taps arrive in onPlaylistItemClick, row menus are built in
 * onCreatePlaylistItemContextMenu, and the choices from those menus come back through
 * onContextItemSelected.
 */
public class Audio570993 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextListener
{

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart, which runs after onCreate, registers all
        // three receivers through this manager, and onStop unregisters them through the same
        // instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio570993_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own root id. onToolbarSwatchReady looks that
            // root up by R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden; every control lookup below is
            // null-checked, so the screen still works without the panel.
            if (controlsStub.inflate() == null) controlsStub.setVisibility(View.GONE);
        }
        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // their visibility on each playback change; the other buttons are only wired to onClick
        // here.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);
        // Several handlers (adapter refreshes, playTrack, the receivers) call
        // playlistView.getAdapter() without a null check, so the audio_main layout must provide
        // R.id.recycler.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        // channelId stays -1 until resolved here; it feeds ChannelInfo.getChannelName when sharing
        // falls back to the channel name.
        if (channelId == -1) channelId = ChannelInfo.getChannelId(this);
        boolean gettingTrackInfo;
        // After recreation, gettingTrackInfo becomes true when the info dialog was showing or a
        // fetch was pending, and that later chooses the max age of the playlist load.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // lastBadUrl is stored under the key LastBad7Html in onSaveInstanceState; the keys in
            // both places must stay identical.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pendingTrackItem means the progress dialog was up; onPrepareDialog
            // restarts the fetch for it when the dialog is recreated.
            if (pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the saved status text back into the title view keeps the last now-playing or
            // error text across a rotation until the service reports again.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // These three restore the refresh-menu bookkeeping, so that onCreateOptionsMenu, which
            // runs later, knows whether to keep the refresh item and whether a spinner was waiting
            // for it.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack carries a track index to start automatically, -1 meaning none;
            // refreshPlaylistView or onServiceConnected consumes it and sets it back to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is not already loading, the playlist is built now; otherwise
        // the running load reports back through PlaylistManagerReceiver and playlist stays null
        // until then.
        if (!Audio570993_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio570993_track_types, R.array.Audio570993_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age handed to the manager is 86400000 ms (24 × 60 × 60 × 1000, one day)
                // normally, and 0 when the info dialog was showing or pending. Example: after a
                // rotation with the dialog open, showingTrackInfo is restored true, so
                // loadPlaylist(0) is called.
                loadPlaylist(((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L));
            } else {
                // A non-expandable playlist is built synchronously from the four string arrays,
                // with the same id that expandPlaylist uses, so the adapter receives it at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio570993/playlist_1";
                builder.fromResources(this, R.array.Audio570993_track_files, R.array.Audio570993_track_titles,
                        R.array.Audio570993_track_descriptions, R.array.Audio570993_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle and repeat come from the stored preferences first, so a newly built
                // playlist starts in the modes last chosen.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start during an ongoing load, expandability is recomputed so the refresh
            // menu item appears; after recreation the restored values are kept instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio570993_track_types, R.array.Audio570993_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If an expansion is already running, showRefreshAction records
            // startProgressWhenReady, because the options menu usually does not exist yet at this
            // point.
            if (Audio570993_PlaylistManager.isExpanding(this)) showRefreshAction();
        }
        // Hardware volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded once per creation into displayRotation.
        if (display != null) displayRotation = display.getRotation();
        // Passing -1 makes applyThemeColors derive the accent and secondary colours from the
        // toolbar theme; onToolbarSwatchReady may repaint later with a real colour.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // parentChecker is a static instance shared by every instance of this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again when the base class signals a delayed ad load, into the
        // same contentAdLayout that onCreate uses.
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a pending item is parcelled; onCreate treats its presence as a fetch that has to
        // resume.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the open dialog, since trackInfoScrollY is otherwise
        // only set on restore or by showTrackInfo; onPrepareDialog scrolls back to it after
        // recreation.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set only when the system retains state for a configuration change, and cleared again in
        // onPause.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are reloaded on restart: an EXPANDED status triggers a fresh
        // expansion, and a SAVED one a load with the same one-day max age onCreate uses.
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Audio570993_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The player type preference is reread on each start, so a change made elsewhere applies
        // when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        // Two flags guard the player bind: serviceBindRequested is set as soon as a bind is issued
        // and serviceBound once connected, so a bind already in flight is not issued a second
        // time. playTrack also sets the request flag when it binds.
        if ((serviceBound == false) && (serviceBindRequested == false))
        {
            serviceBindRequested = true;
            // The START action with PLAYER_TYPE 0 and BIND_AUTO_CREATE creates the service if
            // needed; playerConnection then receives the service instance.
            Intent playIntent = new Intent("com.melrolio.KleberLucasMusicaGospel.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on every start, as onStop always releases it.
        bindService(new Intent("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so there is one registration per visible period.
        if (audioReceiver == null)
        {
            // AudioServiceReceiver hears the service's state, now-playing text, position, track
            // change and error broadcasts.
            IntentFilter filter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.broadcast.STATE_CHANGED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.broadcast.POSITION_CHANGED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.broadcast.TRACK_CHANGED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            // The playlist manager broadcasts loaded, not-loaded, saved, expanded and error
            // outcomes; PlaylistManagerReceiver turns them into playlist swaps, expansion retries
            // or spinner changes.
            IntentFilter filter = new IntentFilter("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // At this point audioService is usually still null, so the panel shows the no-track state;
        // onServiceConnected calls updatePlayerUi again once bound.
        updatePlayerUi();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The first fully visible row is saved here and restored by restoreListPosition the next
        // time the playlist view is refreshed.
        saveListPosition();
        retainingForConfigChange = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is handed to the manager for saving when the screen stops, unless
        // a save is already running, so onRestart can later find it as SAVED.
        if ((playlistExpandable) && (Audio570993_PlaylistManager.isSaving(this) == false)) {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            // The sync task reads this activity's fields in the background, so it is cancelled
            // before the cache service reference is dropped below.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested)
        {
            // The binds and the receivers are released in onStop, mirroring onStart, so each
            // start/stop cycle registers each of them exactly once, connected yet or not.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache service is bound unconditionally in onStart, so it is unbound unconditionally
        // here and its reference cleared; startCacheSync does nothing until it reconnects.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        cacheService = null;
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
        // Nulling the cached views makes setTrackTitle and updatePlayerUi look them up again; with
        // seekBar null, progressUpdater stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // Any visible refresh spinner is collapsed and a deferred spinner request is dropped.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // A running info fetch is cancelled so its callback does not post dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing enabled, the share item is pinned to the toolbar with its icon; otherwise
        // it is removed from the inflated menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, which onCreate ties to
        // expandable playlists. If showRefreshAction ran before the menu existed,
        // startProgressWhenReady is still true and the spinner is expanded now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            // refreshMenuItem is nulled with the item removed, so showRefreshAction and
            // hideRefreshAction fall back to the flag.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
            if (shuffleMenu != null)
            {
                // The checked submenu item follows getShuffleMode: SEQUENTIAL checks the off item,
                // any other mode the on item.
                int checkedShuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleMenu.findItem(checkedShuffleId);
                if (shuffleItem != null) shuffleItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatMenu = repeatModeItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off item; ONE_TRACK and ALL_TRACKS select the single and
                // all items.
                int checkedRepeatId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedRepeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(checkedRepeatId);
                if (repeatItem != null) repeatItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Closing the dialog either way clears showingTrackInfo, so a
                                // later save does not reopen it and the next onCreate uses the
                                // one-day playlist age.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // This indeterminate dialog stands while an info task runs; cancelling it cancels
                // the task, drops the pending item and removes the dialog so it is rebuilt fresh
                // next time.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // The title shows track_has_no_title when it is null or empty. Artist, album,
                // year, trackInfoShoutcast and description each show heading, divider and text
                // only when non-empty, and hide all three otherwise; showTrackInfo blanks artist,
                // album and year, so those sections hide for its results.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; before layout the saved offset may lie beyond the content's
                            // height.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                // The fetch starts here rather than in onCreateDialog, so it runs each time the
                // progress dialog is shown, including when the dialog is restored after recreation
                // with pendingTrackItem set.
                if (pendingTrackItem != null)
                {
                    final AudioItem item = pendingTrackItem;
                    final Audio570993 activity = this;

                    // Live streams have their remote info fetched unless their uri matches
                    // lastBadUrl, in which case empty stream info is shown at once without a new
                    // request.
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentFromLastUrl(item.uri))
                        {
                            pendingTrackItem = item;

                            TrackInfoTask.StreamInfoCallback callback = new TrackInfoTask.StreamInfoCallback() {
                                @Override
                                public void execute(StreamInfo info)
                                {
                                    activity.showTrackInfo(item, info);
                                }
                            };

                            // The task is kept in trackInfoTask so cancelling the dialog or
                            // destroying the activity can cancel it; the callback routes the
                            // result into showTrackInfo.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;

                        // Packaged assets are read through an AssetFileDescriptor and
                        // AssetInfoTask; other items go to StreamInfoTask with their uri.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(new Audio570993$17(this, item));
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // music with uri a.mp3 gives music/a.mp3.
                                String dir = playlist.folder;
                                if (dir != null && !"".equals(dir)) {
                                    path = dir + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                task.execute(assetFd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run()
                                        {
                                            activity.removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                                            if (isDifferentFromLastUrl(item.uri))
                                                lastBadUrl = item.uri;
                                            activity.showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(new Audio570993$17(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run()
                        {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;
        switch (item.getItemId()) {
            // This menu item only shows a toast; it does not move the list to a track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding so refreshPlaylistView can return the
            // refreshed list to it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items count as handled only with a playlist; without one the choice goes
            // to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String extraText = "";
                // With a prepared track, listening_to wraps the now-playing text unless that is
                // empty or equals no_track, and a shareable uri follows after a space. Example:
                // now-playing text Hymn with a shareable uri U gives the listening_to text for
                // Hymn, a space, then U.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackName = audioService.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && (trackName.equals(getString(R.string.no_track)) == false))
                    {
                        extraText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri())
                    {
                        if (extraText.length() > 0) extraText += " ";
                        extraText += playingItem.uri;
                    }
                }
                else
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        extraText = buildTrackDescription(playlist.getCurrentItem());
                    }
                // With no other text, the channel name fills the listening_to template, so the
                // shared text is never empty.
                if (extraText.length() == 0)
                {
                    extraText = getString(R.string.listening_to, ChannelInfo.getChannelName(this, channelId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
                // Stop is sent as an intent carrying the service's own stop action rather than as
                // a direct call.
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the RINGTONE, NOTIFICATION and ALARM request values, because
        // requestStorageForSound passes its requestType as the permission request code. A grant
        // applies the sound to pendingRequestTrack, and any outcome clears both pending fields
        // afterwards.
        switch (requestCode)
        {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestTrack, RINGTONE_TYPE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestTrack, NOTIFICATION_TYPE);
                }
                break;
            case ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestTrack, ALARM_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An item id of -1 carries no track index, so the item is left to the superclass.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // Items built in onCreatePlaylistItemContextMenu use the group id for the action and the
        // item id for the track index, so id below is a playlist position.
        int groupId = item.getGroupId();

        switch (groupId)
        {
            case TRACK_INFO_GROUP_ID:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // Setting pendingTrackItem before showDialog lets onPrepareDialog pick the
                        // item up and start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                break;
            }
            case RINGTONE_GROUP_ID:
                // Sound settings need two grants in order: write-settings first, through the
                // system screen, then storage permission. When write-settings is already allowed,
                // the flow starts at the storage step.
                if (ringtoneEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestStorageForSound(RINGTONE_REQUEST, id);
                    }
                    else
                    {
                        requestWriteSettingsForSound(RINGTONE_REQUEST, id);
                    }
                }
                break;
            case NOTIFICATION_GROUP_ID:
                if (notificationEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestStorageForSound(NOTIFICATION_REQUEST, id);
                    }
                    else
                    {
                        requestWriteSettingsForSound(NOTIFICATION_REQUEST, id);
                    }
                }
                break;
            case ALARM_GROUP_ID:
                if (alarmEnabled == true)
                {
                    if (canWriteSettings() == true)
                    {
                        requestStorageForSound(ALARM_REQUEST, id);
                    }
                    else
                    {
                        requestWriteSettingsForSound(ALARM_REQUEST, id);
                    }
                }
                break;
            case SHARE_GROUP_ID:
                if (shareEnabled == true)
                {
                    // The share text is built for the chosen row; the channel-name fallback
                    // applies when buildTrackDescription returns empty text.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String description = buildTrackDescription(audioItem);
                            if (description.length() == 0)
                                description = getString(R.string.listening_to, ChannelInfo.getChannelName(this, channelId));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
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
                    if (intent != null) startActivity(intent);
                }
                break;
            // Download-and-play applies only to downloadable, non-live items. A PendingIntent
            // wrapping the PLAY action with track index, playlist id, manager prefix and an
            // optional title is handed to the cache service together with the download request, so
            // the cache side holds what it needs to start playback.
            case DOWNLOAD_AND_PLAY_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // RequestCodes.next supplies a separate request code for each
                        // PendingIntent built here.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.melrolio.KleberLucasMusicaGospel.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYLIST_MANAGER_PREFIX", Audio570993_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TITLE", title);
                        }
                        // A service PendingIntent for loading Audio570993_playlist.json rides
                        // along as the PLAYLIST_LOAD_INTENT extra of the play intent.
                        Intent loadIntent = Audio570993_PlaylistManager.createLoadIntent(this, "Audio570993_playlist.json");
                        playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // With the cache service bound, the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // uri, autoplay true and the play PendingIntent.
                            if (cacheService != null)
                            {
                                cacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case DOWNLOAD_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // A plain download follows the same bound/unbound split, with autoplay
                        // false and no play intent.
                        if (cacheService == null)
                        {
                            intent = new Intent("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the choice is still
            // reported as handled.
            case CANCEL_DOWNLOAD_GROUP_ID:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case PLAY_NOW_GROUP_ID:
            case PLAY_GROUP_ID:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_GROUP_ID:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; startPosition and the resume request are reset before the
                // intent is sent.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case STOP_GROUP_ID:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind seeks the playing track to 0 and resets its cache index; for any other track
            // only the cache index is reset, which needs the cache service. The list is redrawn
            // only if one of these happened.
            case REWIND_GROUP_ID:
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setItemIndex(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemIndex(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deleting a download goes to the bound service or, if unbound, starts it with a
            // DELETE intent for the item's uri.
            case DELETE_DOWNLOAD_GROUP_ID:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            intent = new Intent("com.melrolio.KleberLucasMusicaGospel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the superclass; each handled group falls through to return
                // true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Entries are added only for valid indices. The row's title becomes the header, with the
        // track info entry, when the item exists; otherwise a generic header is shown. The sound
        // and share entries depend on their enable flags.
        if (playlist != null)
        {
            if (playlist.isValidIndex(trackIndex))
            {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(TRACK_INFO_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry additionally needs telephony, as reported by hasTelephony.
                if (ringtoneEnabled == true && hasTelephony())
                {
                    menu.add(RINGTONE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled == true)
                {
                    menu.add(NOTIFICATION_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled == true)
                {
                    menu.add(ALARM_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled == true)
                {
                    menu.add(SHARE_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int id)
    {
        // Negative ids from the adapter are ignored.
        if (id >= 0) {
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index, or 0 without a playlist; nothing happens before the
                // service is bound.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // Previous and next go through the service only when it is playing this playlist;
                // otherwise they just move the playlist's current index and redraw the list,
                // without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle passes a toast text; the options menu path passes null, so it shows
                // none.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each step with its
                // own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK ,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS ,getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF ,getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }

        }

    }

    /**
     * The mode goes onto the activity's playlist and onto the service's playlist. The activity's
     * playlist is shuffled first; the service's playlist is shuffled only when isSharedWith does
     * not report it shared with that playlist, so a shared one is not shuffled twice. The mode
     * name is committed under PLAYLIST_MODE_KEY, which getStoredShuffleMode reads back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String description)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist playingPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playingPlaylist != null)
        {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || playingPlaylist.isSharedWith(playlist) == false)) playingPlaylist.shuffle();
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes the preference before returning.
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) showToast(description);
    }

    /**
     * SHUFFLE changes only the tint, to the accent; the other modes also reset the drawable to the
     * plain shuffle icon with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat is set through the service API, then on the activity's playlist, and persisted under
     * REPEAT_MODE_KEY for getStoredRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String description)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (description != null && description.length() > 0) showToast(description);
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the secondary tint; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS keeps the plain icon, both ending tinted with
     * accentColor by their last setColorFilter call.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both indicators are redrawn from the resolved modes, after a playlist swap or a service
     * connection.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The stored preference wins. Because getStoredRepeatMode supplies OFF as the default name,
     * the playlist, service and OFF fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getStoredRepeatMode();
        if (mode == null)
        {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getStoredShuffleMode();
        if (mode == null)
        {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private Playlist.RepeatMode getStoredRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException for a name that is not a RepeatMode constant;
        // setRepeatMode writes mode.name(), which matches.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getStoredShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // Same rule as for repeat: SEQUENTIAL is the default name, and setShuffleMode writes
        // mode.name().
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    // Hands the given playlist to the audio service, carrying over the current track and state.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist. When the service holds a different
        // object that isSamePlaylist with the new one, its current track is located in the new
        // playlist: by the service's index if that still points at its current item, else by
        // indexOf, then indexOfUri. Example: the service's item X is no longer at its index 5, the
        // new list has X at 7, so 7 becomes current.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.checkState();
                if (!audioPlaylist.isSameObject(playlist))
                {
                    // A different playlist in the service is left untouched: the method returns
                    // before setPlaylist.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) return;
                    int playlistPosition = audioPlaylist.getCurrentIndex();
                    if (playlistPosition == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(playlistPosition), audioService.getCurrentItem()))
                    {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null)
                        {
                            playlistPosition = newPlaylist.indexOf(newItem);
                            if (playlistPosition == -1)
                            {
                                playlistPosition = newPlaylist.indexOfUri(newItem.uri);
                            }
                        }
                        else playlistPosition = -1;
                    }
                    if (newPlaylist.isValidIndex(playlistPosition))
                    {
                        newPlaylist.setCurrentIndex(playlistPosition);
                    }
                }
                // The player state is copied onto the new playlist whenever the service already
                // had one.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service had no playlist, the new one is set directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Delivered on the main thread through LocalBroadcastManager; after a load or expansion it
     * replaces this activity's playlist with the manager's current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // startPlayback stays true only when a service exists and holds no playlist or one
                // that isSamePlaylist with the activity's old playlist. Example: a service playing
                // another screen's list gives false, so the service keeps its own playlist.
                boolean startPlayback = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    startPlayback = false;
                }

                // The modes are read before playlist is replaced, since getRepeatMode and
                // getShuffleMode can fall back to the current playlist, and are then applied to
                // the merged one.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist merged = Audio570993_PlaylistManager.getCurrentPlaylist();

                if (merged != null)
                {
                    playlist = merged;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // syncServicePlaylist first lines up the merged playlist's current index and
                    // player state with the service before the list and icons are redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded playlist is saved back through the manager straight away.
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // A paused service on this playlist restarts the blinking of the current time.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            }
            else if ("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean startPlayback = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    startPlayback = false;
                }
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist merged = Audio570993_PlaylistManager.getCurrentPlaylist();
                if (merged != null)
                {
                    playlist = merged;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is collapsed after an expansion even when the manager has no merged
                // playlist.
                hideRefreshAction();
            }
            else if ("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The status extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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
     * Updates the control panel and list from playback broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service's playlist isSamePlaylist with this
            // one, so playback from another playlist does not move these controls.
            if (isPlayingCurrentPlaylist() == false) return;

            if ("com.melrolio.KleberLucasMusicaGospel.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.STATE");
                intent.getIntExtra("com.melrolio.KleberLucasMusicaGospel.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing takes the title from the service, shows the pause button, stops
                    // blinking and resets progress and time to 0:00.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets progress and time, shows play and clears the title unless it
                    // already reads no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) setTrackTitle("");
                        break;
                    // Playing refreshes the whole panel, which schedules progressUpdater when the
                    // track is prepared.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each state change so the rows follow playback.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.melrolio.KleberLucasMusicaGospel.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and time label only while seekBar is set;
                // onStop nulls it.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.melrolio.KleberLucasMusicaGospel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.melrolio.KleberLucasMusicaGospel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.NOW_PLAYING_TEXT");
                // Null or empty now-playing text shows no_track. While the service is stopped,
                // other text blanks the title unless no_track is showing, matching the Stopped
                // case.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.melrolio.KleberLucasMusicaGospel.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.melrolio.KleberLucasMusicaGospel.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it as it was.
                String errorText = intent.getStringExtra("com.melrolio.KleberLucasMusicaGospel.extra.ERROR_MESSAGE");
                if (errorText != null)
                {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * collapseActionView ends the spinner started by showRefreshAction, and the deferred request
     * flag is cleared as well.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Replies to this request arrive as broadcasts handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent triggerIntent = new Intent("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.action.LOAD", null, this, Audio570993_PlaylistManager.class);
        triggerIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILENAME", "Audio570993_playlist.json");
        triggerIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(triggerIntent);
    }

    private void savePlaylist() {
        Intent triggerIntent = new Intent("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.action.SAVE", null, this, Audio570993_PlaylistManager.class);
        triggerIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILENAME", "Audio570993_playlist.json");
        // The playlist is placed in the manager's static slot before the service starts, since the
        // SAVE intent carries only the file name.
        Audio570993_PlaylistManager.setCurrentPlaylist(playlist);
        startService(triggerIntent);
    }

    /**
     * Stopping the blink also forces the time label visible, since the timer may have left it
     * invisible mid-cycle.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int iconColor) {
        // rgb -1 means no swatch colour, so only the icon colour is applied; otherwise the control
        // panel, found by its own root id, takes the toolbar colour.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlPanel = findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    private void applyThemeColors(int iconColor) {
        // With -1, the accent comes from the toolbar theme's text colour via
        // ThemeUtils.getIconColor; if the theme attribute is missing (id 0), accentColor keeps its
        // current value. secondaryColor starts equal to the accent and is derived from both when
        // the theme resolves.
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int titleIconColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
                iconColor = ThemeUtils.getIconColor(titleIconColor);
                accentColor = iconColor;
            }
        } else {
            accentColor = iconColor;
        }

        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int titleIconColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
            secondaryColor = ThemeUtils.getSecondaryColor(titleIconColor, accentColor);
        }

        // Play, pause, prev, next and the three texts take the accent; the two mode indicators
        // take the secondary colour until updateShuffleIcon and updateRepeatIcon retint them.
        ImageView v = findViewById(R.id.play);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        v = findViewById(R.id.pause);
        if (v != null)
        {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = findViewById(R.id.track_title);
        if (t != null) t.setTextColor(accentColor);
        t = findViewById(R.id.time_current);
        if (t != null) t.setTextColor(accentColor);
        v = findViewById(R.id.prev);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = findViewById(R.id.next);
        if (v != null) v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        v = findViewById(R.id.indicator_shuffle);
        if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        v = findViewById(R.id.indicator_repeat);
        if (v != null) v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        t = findViewById(R.id.time_total);
        if (t != null) t.setTextColor(accentColor);
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the scroll row and starts the cache sync.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570993));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null && audioService != null) {
            // An AutoPlayTrack index starts only if the service is stopped, or paused on a
            // different playlist, and is reset to -1 either way. Example: index 3 while the
            // service is paused on this same playlist starts nothing, keeping the user's pause.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play the method returns here, leaving autoPlayPending as
                // it is.
                if (!autoPlayPending) return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private void startCacheSync() {
        // Runs once the cache service is connected and a playlist is shown; onStop cancels it.
        if (cacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void restoreListPosition() {
        // getPreferences is this activity's own preference file, separate from the file getPrefs
        // opens; listIndex defaults to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex =  prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
            {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private SharedPreferences getPrefs() {
        // The mode preferences live in a named file, so any code opening the same name sees the
        // same shuffle and repeat modes.
        return getSharedPreferences("com.melrolio.KleberLucasMusicaGospel.AudioActivity", MODE_PRIVATE);
    }

    private void saveListPosition()
    {
        // Nothing is written when the layout manager is missing.
        int listIndex = 0;

        if (playlistLayoutManager != null)
        {
            listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            // No row fully visible (NO_POSITION) is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are written next to the scroll
                        // row.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.ERROR".equals(action))
            {
            }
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
     * Maps a request code to its sound type: RINGTONE_REQUEST 1 to RINGTONE_TYPE 1,
     * NOTIFICATION_REQUEST 2 to NOTIFICATION_TYPE 2, ALARM_REQUEST 3 to ALARM_TYPE 4; other codes
     * do nothing.
     */
    private void applyRequest(int requestType, int trackIndex)
    {
        switch (requestType)
        {
            case RINGTONE_REQUEST:
                setAsSound(trackIndex, RINGTONE_TYPE);
                break;
            case NOTIFICATION_REQUEST:
                setAsSound(trackIndex, NOTIFICATION_TYPE);
                break;
            case ALARM_REQUEST:
                setAsSound(trackIndex, ALARM_TYPE);
                break;
            default:
                break;
        }
    }

    private void requestWriteSettingsForSound(int requestType, int trackIndex)
    {
        // The pending pair survives the trip to the system settings screen; onActivityResult reads
        // it on returning with WRITE_SETTINGS_REQUEST.
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                // showConfirmDialog passes this listener for both buttons, so which separates OK
                // from Cancel; Cancel clears the pending pair.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings page of this app's own package.
                        intent.setData(Uri.parse("package:com.melrolio.KleberLucasMusicaGospel"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    private void requestStorageForSound(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingRequestTrack = trackIndex;
        // Three paths: with storage permission, the sound is set at once; after an earlier refusal
        // a rationale dialog asks first; otherwise the system prompt appears directly. The request
        // code is the requestType, which onRequestPermissionsResult maps back to a sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio570993.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            applyRequest(requestType, trackIndex);
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    private void setAsSound(int index, int type)
    {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // telephony for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted())
        {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if ((hasTelephony() == false) && (type == RINGTONE_TYPE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // The item, the playlist folder and the sound type go to
                            // SetRingtoneService, whose result actions are the ones
                            // SetRingtoneReceiver is registered for in onStart.
                            Intent triggerIntent = new Intent(this, SetRingtoneService.class);
                            triggerIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.AUDIO_ITEM", item);
                            triggerIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            triggerIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(triggerIntent);
                        }
                    }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount is treated as missing.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void expandPlaylist() {
        // A playlist built with the same id and current modes as in onCreate, but without
        // fromResources, is placed as the manager's current playlist; the manager is then asked to
        // fill it from the four arrays and save the result to Audio570993_playlist.json. The
        // answer is the PLAYLIST_EXPANDED broadcast.
        Intent expansionIntent = new Intent("com.melrolio.KleberLucasMusicaGospel.Audio570993.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570993_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio570993/playlist_1";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio570993_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expansionIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570993_track_files);
        expansionIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570993_track_titles);
        expansionIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570993_track_descriptions);
        expansionIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570993_track_types);
        expansionIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.FILENAME", "Audio570993_playlist.json");
        expansionIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expansionIntent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides
        // it.
        showRefreshAction();
    }

    private void updatePlayerUi() {
        // seekBar is looked up afresh on each call because onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch, when the service plays this playlist: max and progress come from the
            // service, a -1 position or duration shows 0:00, and progressUpdater is scheduled one
            // second later while playing.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared() == true)
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when no title view is cached, no status
                    // text exists or it still reads no_track, so an error text shown by the
                    // receiver is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time = null;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    time = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(time);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the drag either way.
                        if ((fromUser == true) && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle branch: the bar is disabled and the panel reset to 0:00 with the no_track
                // title.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void showRefreshAction() {
        // If the refresh item exists, its action view expands now; otherwise
        // startProgressWhenReady asks onCreateOptionsMenu to do it.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener handles both buttons, so callers switch on the button id.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void playTrack(int trackIndex) {
        // The index is set on the playlist first, then the item is checked through the adapter;
        // without an adapter item or a service, nothing is sent.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeRequested(false);
            // The play intent carries only the track index; the playlist itself was set on the
            // service just above.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.melrolio.KleberLucasMusicaGospel.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            // If the service is not bound yet, the same intent is used to bind and
            // onServiceConnected refreshes the panel; otherwise the panel is refreshed now.
            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Play shows unless the service is playing this playlist, and pause shows only while it
        // is, so exactly one of the two is visible.
        final boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing == true)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        // The label is looked up lazily and cached; onStop does not clear it.
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is stored even when the view is missing, so saving state and the no_track
        // comparisons see the latest text.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // One Toast is reused, so rapid toggles update its text instead of queueing several
            // toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before API 23 (M) there is no write-settings grant to check, so true is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean hasTelephony()
    {
        // Only PHONE_TYPE_NONE means no telephony; a missing TelephonyManager also counts as
        // having it.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            switch (phoneType)
            {
                case TelephonyManager.PHONE_TYPE_NONE:
                    return false;
                default:
                    break;
            }
            return true;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen, a granted write permission continues with the
        // storage step for the stored request; a refusal drops the request.
        if (requestCode == WRITE_SETTINGS_REQUEST)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestType != -1) && (pendingRequestTrack != -1))
                {
                    requestStorageForSound(pendingRequestType, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The task and pending item are cleared at once; the dialog work is posted to the handler,
        // which runs on the main thread, because this is called from task callbacks.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // Info that is not StreamInfo.empty() by reference gives a title with two line
                    // separators and the current song, when there is one, plus a statistics text
                    // listing status, current and unique listeners, peak, max and bitrate on
                    // separate lines. Example: title Radio and song Hymn give Radio, a blank line,
                    // then Hymn.
                    if (info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getCurrentSong() != null && info.getCurrentSong().length() > 0) ? (item.title + lineSeparator + lineSeparator + info.getCurrentSong()) : item.title;
                        // A non-zero status shows metadata_status_online, zero the offline string.
                        String status = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        trackInfoShoutcast = status + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so onPrepareDialog fills the
                    // sections.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    // A stream whose info could not be read is remembered, so it is not fetched
                    // again.
                    if (info == StreamInfo.empty() && isDifferentFromLastUrl(item.uri))
                        lastBadUrl = item.uri;
                }
            });
        }
    }

    private boolean isDifferentFromLastUrl(String url) {
        // A null url returns false, which both skips a fetch and skips the lastBadUrl update.
        return (url != null && url.equals(lastBadUrl) == false);
    }

    private boolean isCachedFilePresent(String filename) {
        // A file counts as cached only with the service bound and a non-empty name whose path from
        // the cache service exists on disk.
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getPath(filename)).exists();
    }

    private String buildTrackDescription(AudioItem audioItem) {
        // With a title, non-empty album, artist and year follow in parentheses in that order,
        // separated by commas, and a shareable uri follows after a space; without a title, the uri
        // alone is used, or empty text. The result is wrapped in listening_to. Example: title
        // Hymn, album A, no artist, year Y gives Hymn (A, Y).
        String description = "";
        if (audioItem != null) {
            description = audioItem.title;
            if (description == null || description.length() <= 0) {
                description = audioItem.uri;
                if (description != null && description.length() > 0) {
                    description = audioItem.uri;
                }
                else description = "";
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) description += ", " + artist;
                        if (hasYear) description += ", " + year;
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) description += ", " + year;
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (audioItem.hasShareableUri() == true) {
                    if (description.length() > 0) description += " ";
                    description += audioItem.uri;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Returns audio_event, the lowercased CATEGORY_KEY with a suffix.
     */
    private static String getEventName() { return CATEGORY_KEY.toLowerCase() + "_event"; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570993_activity_title);
    }

    /**
     * Unknown types throw IllegalArgumentException; the callers in this class pass one of the
     * three type constants.
     */
    private String getSoundTypeName(int type)
    {
        int resourceId;
        switch (type)
        {
            case RINGTONE_TYPE:
                resourceId = R.string.ringtone;
                break;
            case NOTIFICATION_TYPE:
                resourceId = R.string.notification_sound;
                break;
            case ALARM_TYPE:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private static final String CATEGORY_KEY = "Audio";

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Context menu group ids that onContextItemSelected dispatches on;
     * onCreatePlaylistItemContextMenu adds the first five, and the rest are handled there too.
     */
    private final static int RINGTONE_GROUP_ID = 1;
    private final static int NOTIFICATION_GROUP_ID = 2;
    private final static int ALARM_GROUP_ID = 3;
    private final static int SHARE_GROUP_ID = 4;
    private final static int TRACK_INFO_GROUP_ID = 6;
    private final static int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    private final static int DOWNLOAD_GROUP_ID = 12;
    private final static int CANCEL_DOWNLOAD_GROUP_ID = 13;
    private final static int PLAY_NOW_GROUP_ID = 14;
    private final static int PLAY_GROUP_ID = 15;
    private final static int PAUSE_GROUP_ID = 16;
    private final static int STOP_GROUP_ID = 17;
    private final static int REWIND_GROUP_ID = 18;
    private final static int DELETE_DOWNLOAD_GROUP_ID = 19;

    /**
     * Request codes used both as permission request codes and as pendingRequestType values.
     */
    private final static int RINGTONE_REQUEST = 1;
    private final static int NOTIFICATION_REQUEST = 2;
    private final static int ALARM_REQUEST = 3;

    // Sound types handed to SetRingtoneService
    private final static int RINGTONE_TYPE = 1;
    private final static int NOTIFICATION_TYPE = 2;
    private final static int ALARM_TYPE = 4;

    /**
     * Request code for the write-settings screen, distinct from the permission codes.
     */
    private final static int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Ids for showDialog and onCreateDialog; removeDialog discards the cached dialog so the next
     * show rebuilds it.
     */
    final static int TRACK_INFO_DIALOG_ID = 2;
    final static int GETTING_TRACK_INFO_DIALOG_ID = 3;

    private static boolean firstRun = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private CacheSyncTask cacheSyncTask;
    protected LinearLayoutManager playlistLayoutManager;
    protected RecyclerView playlistView;
    private LocalBroadcastManager localBroadcastManager;
    private MenuItem refreshMenuItem;
    private Toast toast = null;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Each tick flips the current-time label between visible and invisible; stopBlinking stops the
     * timer and restores visibility.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean retainingForConfigChange;
    int channelId = -1;
    /**
     * -1 marks no pending sound request; both fields are set together by the request methods.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;

    private int autoPlayTrack = -1;

    /**
     * The item whose info is being fetched; non-null while the progress dialog is pending, and
     * parcelled across recreation.
     */
    AudioItem pendingTrackItem;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;

    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheServiceBound;
    TrackInfoTask trackInfoTask;

    private Playlist playlist;
    private AudioCacheApi cacheLoadTask;
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Used until applyThemeColors sets the accent and secondary colours.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    boolean showingTrackInfo;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private String statusText;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Holds the uri whose info last failed; written from handler runnables and read in
     * onPrepareDialog.
     */
    volatile String lastBadUrl;
    private PodcastPlayerType playerType = PodcastPlayerType.STREAM;

    /**
     * Scroll offset of the info dialog, saved from the live view and reapplied after layout.
     */
    int trackInfoScrollY;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is a ServiceBinder whose service reference yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null) blinkTimer.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist that isSamePlaylist with ours,
                // the activity adopts the service's object so both share one current index; a
                // service with no playlist or an empty one receives ours. A different non-empty
                // playlist in the service is left as is.
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeRequested(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioPlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeRequested(false);
                }
                // Auto-play runs here when the playlist was ready before the service connected; an
                // explicit index takes precedence over autoPlayPending, and both are cleared.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps the last instance.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cache file is set to audio_cache.dat and Audio570993_cache.dat is merged into
            // it, then the sync runs now that the service is available.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio570993_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Reconciles, on a background thread, the cache service's record for each playlist uri with
     * the files on disk and with the service's playback state, and redraws the list afterwards if
     * a record changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio570993 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // isCancelled is checked because onStop cancels the task; the list is redrawn only
            // when a record changed.
            if (!isCancelled() && updated && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // caching is true when any network is connected and downloading when on Wi-Fi;
                // both feed the checks below.
                boolean caching = NetworkState.isConnected();
                boolean downloading = NetworkState.isWifi();
                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, playingItem is AudioItem.empty(),
                    // and isCurrentPlaylist false keeps the current-track branch below from
                    // running.
                    AudioItem playingItem = (isCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int tracks = activity.playlist.size();
                    // The loop checks isCancelled on each step, so cancelling ends it between
                    // items.
                    for (int i = 0; i < tracks && (isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(playingItem);

                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.inCache) {
                                    // A record marked downloaded but without its file, or while
                                    // offline, is marked not downloaded.
                                    if (!(caching && activity.isCachedFilePresent(cacheItem.filename))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED record starts downloading on Wi-Fi when the item is
                                // downloadable and not live. A PLAYING or STREAMING record on any
                                // row other than the service's current track becomes STOPPED.
                                if (downloading && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack))
                                {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        // Neither playing nor paused: the record is left as it is.
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, playState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run: flagged records lose the flag
                    // when the file or the network is missing, and DOWNLOADED ones are flagged or
                    // reset to NONE.
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && (isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.inCache) {
                                    if (caching && activity.isCachedFilePresent(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (caching && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            // Returns without a service; rescheduling needs a seekBar and a playing service, so
            // the one-second loop ends when playback stops or onStop nulls seekBar.
            if (audioService == null) return;
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
