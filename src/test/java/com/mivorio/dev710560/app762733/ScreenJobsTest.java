/*
 * Drives every playlist screen listed in screens() through the app as a user would, with one
 * parameterized run per screen name. JUnit builds a new test instance for each test, so each test
 * gets its own AppHost; setUp starts it and tearDown stops it. The host supplies the application,
 * the cache and audio services, the idle and wait helpers, and counters for cache loads and feed
 * requests. open() must run before any other helper, because tap, menu, contextMenu and trackInfo
 * all act on the screen it stores. Assertions read state both from the screen's views and from the
 * two services.
 */
package com.mivorio.dev710560.app762733;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each job of the playlist screens over every screen in the build, started as a user starts it:
 * from the start screen, by taps, menu and context-menu items. AppHost plays the system's part.
 * A screen developer adds one line to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * Joined with a screen name to give the activity's class name, and used as a prefix to pick
     * out this screen's own inner service connections.
     */
    private static final String P = "com.mivorio.dev710560.app762733.";
    // Context-menu groups the screens handle (onContextItemSelected).
    private static final int SHARE = 4, TRACK_INFO = 6;
    /**
     * The cache groups all number 11 or more, which contextMenu relies on when it adds an item for
     * a group the row's menu does not offer.
     */
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, DELETE = 19;

    /**
     * The name pattern labels each run with its screen name, so a failure shows which screen
     * broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each name must also appear in Activity000.SCREENS and name a class under P, or open()
        // fails.
        return Arrays.asList(new Object[][] {
                {"Audio277793"},
                {"Audio277794"},
                {"Audio277796"},
                {"Audio277798"},
                {"Audio277801"},
                {"Audio277804"},
                {"Audio277805"},
                {"Audio277807"},
                {"Audio277813"},
                {"Audio277816"},
                {"Audio277818"},
                {"Audio277820"},
                {"Audio277821"},
                {"Audio277823"},
                {"Audio277824"},
        });
    }

    private final String screenName;
    /**
     * A fresh host for every test instance, which JUnit creates once per test.
     */
    private final AppHost host = new AppHost();
    private Application app;
    private AudioCacheService cache;
    private AudioService audio;
    /**
     * Set by open(); close() takes it down to destroy, and a later open() replaces it and screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenJobsTest(String screenName) {
        this.screenName = screenName;
    }

    @Before
    public void setUp() throws Exception {
        // The host must start first, because app, cache and audio are read from it afterwards.
        host.start();
        app = host.app;
        cache = host.cache;
        audio = host.audio;
    }

    @After
    public void tearDown() throws Exception {
        host.stop();
    }

    private void idle() throws Exception {
        host.idle();
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        host.waitFor(condition);
    }

    // ---------------------------------------------------------------------------------------------
    // The user's part

    /** Opens the start screen and chooses this screen in its list. */
    private Activity open() throws Exception {
        // Starting from the package's launch intent also checks that the start screen is declared
        // as the launcher.
        Activity000 home = Robolectric.buildActivity(Activity000.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // indexOf returns -1 for a name missing from SCREENS, and the class-name assertion below
        // then fails; position and id are passed as the same value.
        int position = Arrays.asList(Activity000.SCREENS).indexOf(screenName);
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, position, position);
        // Robolectric only records the started intent, so the screen is built here from that same
        // intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(P + screenName, intent.getComponent().getClassName());
        // setup() takes the screen through create, start, resume and visible, so it is fully
        // running when open() returns.
        controller = Robolectric.buildActivity(Class.forName(P + screenName).asSubclass(Activity.class), intent).setup();
        screen = controller.get();
        // The cache service loads this screen's cache file when the screen connects; an expandable
        // playlist is expanded from its feed.
        waitFor(() -> host.cacheLoads.get() > 0 && (!expandable() || list().getAdapter() != null && titles().contains("Episode 1")));
        return screen;
    }

    private void close() throws Exception {
        // Taking the screen down to destroy before the next open() lets it unbind and save on
        // stop; idle() then lets posted work finish.
        controller.pause().stop().destroy();
        idle();
    }

    private void tap(int id) throws Exception {
        // performClick returns false when the view has no click listener, so a control that is
        // present but not wired fails here.
        assertTrue(screen.findViewById(id).performClick());
        idle();
    }

    private Menu optionsMenu() throws Exception {
        // Invalidating and then idling rebuilds the toolbar menu, so the items and their checked
        // states reflect the screen's current state when read.
        screen.invalidateOptionsMenu();
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void menu(int id) throws Exception {
        optionsMenu().performIdentifierAction(id, 0);
        idle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem row(int position) {
        // Throws if the adapter is not yet set; callers use it only after open() has waited for
        // one.
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private boolean expandable() {
        // Looks up the <screen>_track_types array by name at run time, so each screen needs that
        // resource or the lookup throws.
        String[] types = screen.getResources().getStringArray(
                screen.getResources().getIdentifier(screenName + "_track_types", "array", app.getPackageName()));
        return Arrays.asList(types).contains("feed");
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<String>();
        // The adapter is checked on every pass, so the result is an empty list while the screen
        // has none; open()'s wait depends on that.
        for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getItemCount(); i++) {
            titles.add(row(i).title);
        }
        return titles;
    }

    /**
     * Returns the first row of the given stream type, or -1 when there is none; callers treat -1
     * as meaning the playlist has no such track.
     */
    private int rowOf(AudioItem.StreamType type) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (row(i).streamType == type) {
                return i;
            }
        }
        return -1;
    }

    /** Long-presses a row and chooses the item of the given group from its context menu. */
    private void contextMenu(int position, int group) throws Exception {
        // Scrolling first makes RecyclerView lay out a holder for the row, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list().scrollToPosition(position);
        idle();
        // Builds the menu a long-press would show by calling createContextMenu on the row's view
        // directly.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        MenuItem chosen = null;
        // When several items share the group, the last one found is chosen.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        if (chosen == null) {
            // The screens handle the cache groups but offer no entry for them.
            assertTrue(group >= DOWNLOAD_AND_PLAY);
            // The added item carries the row position as its id and has an empty title.
            chosen = menu.add(group, position, 0, "");
        }
        // Calls the screen's handler directly, which is the path a menu selection takes.
        screen.onContextItemSelected(chosen);
        idle();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    // ---------------------------------------------------------------------------------------------
    // The jobs

    @Test
    public void opensListingItsTracksAndUpReturnsToStart() throws Exception {
        open();
        // The toolbar title must equal the screen's <screen>_activity_title string.
        assertEquals(screen.getString(screen.getResources().getIdentifier(screenName + "_activity_title", "string", app.getPackageName())),
                ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Rows added by an expanded feed would not match the titles array, so the exact list is
        // compared only for playlists without a feed.
        if (!expandable()) {
            int id = screen.getResources().getIdentifier(screenName + "_track_titles", "array", app.getPackageName());
            assertEquals(Arrays.asList(screen.getResources().getStringArray(id)), titles());
        }
        // Checks the bound view, not only the adapter data: row 0's holder must show its title in
        // text1.
        assertEquals(row(0).title, ((TextView) list().findViewHolderForAdapterPosition(0).itemView.findViewById(android.R.id.text1)).getText().toString());

        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        View up = null;
        // Toolbar has no public getter for its navigation button, so the button is found by its
        // content description; the last match wins.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getNavigationContentDescription() != null
                    && toolbar.getNavigationContentDescription().equals(toolbar.getChildAt(i).getContentDescription())) {
                up = toolbar.getChildAt(i);
            }
        }
        assertNotNull(up);
        up.performClick();
        // Up must start the start screen and also finish this screen.
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void transportDrivesTheServiceAndTheControlsFollow() throws Exception {
        open();
        // A one-slot array lets the lambda store the player, which is used later to raise an
        // error.
        MediaPlayer[] player = new MediaPlayer[1];
        // Catches every MediaPlayer created from here on; the slot keeps the last one.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        tap(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(row(0).title, text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        // The seek bar max is the track length in milliseconds: 90000 ms is 90 s, shown as 1:30.
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("1:30", text(R.id.time_total));

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // The time blinks while paused.
        Set<Integer> seen = new HashSet<Integer>();
        // Four steps of 300 ms span 1.2 s, and both VISIBLE and INVISIBLE must be seen within that
        // window.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            seen.add(visibility(R.id.time_current));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);

        // Next from the paused state plays row 1 and ends the blinking, so the time is visible
        // again.
        tap(R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, audio.getPlaybackState());
        assertEquals(row(1).title, text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        tap(R.id.prev);
        assertEquals(row(0).title, text(R.id.track_title));
        // Checks that the service, and not only the label, is back on row 0.
        assertTrue(audio.getCurrentItem().isSameTrack(row(0)));

        // A player error shows its message as the title.
        shadowOf(player[0]).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(screen.getString(R.string.error_could_not_play_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatChangeTheModesWhichSurviveReopening() throws Exception {
        open();
        tap(R.id.play);
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The menu items set a mode directly; shuffle_mode_off gives SEQUENTIAL.
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

        // A reopened screen is a new activity, so its checked items must come from the modes that
        // were kept, not from the old screen's views.
        close();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoFillsTheDialog() throws Exception {
        open();
        // Takes the first packaged row; when there is none, rowOf gives -1 and max turns it into
        // row 0.
        int packaged = Math.max(rowOf(AudioItem.StreamType.ASSET), 0);
        Dialog info = trackInfo(packaged, row(packaged).title);
        assertEquals(row(packaged).description, text(info, R.id.description_text));

        int live = rowOf(AudioItem.StreamType.STREAM);
        if (live != -1) {
            // Robolectric prepares a managed dialog only when it creates it: a newly opened screen does.
            close();
            open();
            // For a live stream, the expected title is the row title, two line separators, then
            // "Rain, Live".
            info = trackInfo(live, row(live).title + System.lineSeparator() + System.lineSeparator() + "Rain, Live");
            assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        }
    }

    /** Chooses track info for a row, waits for the info dialog to show the title, then closes it. */
    private Dialog trackInfo(int position, final String title) throws Exception {
        contextMenu(position, TRACK_INFO);
        // Waiting on the title also makes sure the latest dialog is this one and not one left from
        // an earlier call.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && title.equals(text(ShadowDialog.getLatestDialog(), R.id.title_text)));
        // Closing with the positive button leaves no dialog showing for the next call; the
        // returned dialog's views can still be read.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void cacheActionsReachTheCacheAndChangeTheRowState() throws Exception {
        open();
        // With no remote file row, the test returns without asserting anything.
        final int file = rowOf(AudioItem.StreamType.FILE);
        if (file == -1) {
            return; // No remote file in this playlist.
        }
        final String url = row(file).url;
        contextMenu(file, DOWNLOAD);
        waitFor(() -> cache.getItemType(url) == CacheItem.CacheItemState.DOWNLOADED);
        assertTrue(new File(cache.getFilePath(url)).exists());

        contextMenu(file, DELETE);
        waitFor(() -> cache.getItemType(url) == CacheItem.CacheItemState.READY);
        assertFalse(new File(cache.getFilePath(url)).exists());

        // Download-and-play must play the cached copy, so the service is not streaming and the
        // cache marks the item PLAYING.
        contextMenu(file, DOWNLOAD_AND_PLAY);
        waitFor(() -> audio.getPlaybackState() == AudioService.PlaybackState.Playing);
        assertTrue(audio.getCurrentItem().isSameTrack(row(file)));
        assertFalse(audio.isStreaming());
        waitFor(() -> cache.getItemType(url) == CacheItem.CacheItemState.PLAYING);

        // Last, as the downloader reports a cancel once more when its transfer stops.
        contextMenu(file, DELETE);
        waitFor(() -> cache.getItemType(url) == CacheItem.CacheItemState.READY);
        // The latch is counted down only after CANCEL_DOWNLOAD has been chosen, so anything the
        // host holds on it waits until then.
        host.audioGate = new CountDownLatch(1);
        contextMenu(file, DOWNLOAD);
        waitFor(() -> cache.getItemType(url) == CacheItem.CacheItemState.DOWNLOADING);
        contextMenu(file, CANCEL_DOWNLOAD);
        host.audioGate.countDown();
        waitFor(() -> cache.getItemType(url) == CacheItem.CacheItemState.CANCELLED);
    }

    @Test
    public void shareRefreshGotoCurrentTrackAndStop() throws Exception {
        open();
        tap(R.id.play);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text must begin with listening_to, formatted with row 0's title.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith(screen.getString(R.string.listening_to, row(0).title)));
        contextMenu(1, SHARE);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(row(1).title));

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getPlaybackState());
        assertEquals(View.VISIBLE, visibility(R.id.play));

        Menu menu = optionsMenu();
        // Final so that the wait lambda below can read it.
        final MenuItem refresh = menu.findItem(R.id.refresh);
        if (!expandable()) {
            assertNull(refresh); // Only an expandable playlist offers refresh.
            return;
        }
        // While refreshing, the item shows an action view; the wait then runs until it is cleared
        // and the feed's episode appears.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        waitFor(() -> MenuItemCompat.getActionView(refresh) == null);
        assertTrue(titles().contains("Episode 1"));
    }

    @Test
    public void playlistComesBackWhenTheScreenReopens() throws Exception {
        open();
        List<String> before = titles();
        // The feed requests the host has served so far; the count must not grow on reopening.
        int feeds = host.feedRequests.get();
        close();
        open();
        assertEquals(before, titles());
        // An expandable playlist was saved on stop and is loaded, not fetched again.
        assertEquals(feeds, host.feedRequests.get());
    }

    @Test
    public void aStopAfterTheServicesWentAwayUnbindsAndTheNextStartBindsAgain() throws Exception {
        open();
        List<ServiceConnection> connections = new ArrayList<ServiceConnection>();
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // The screen's connections are its inner classes, named <screen>$…, so connections
            // bound by others are left alone.
            if (connection.getClass().getName().startsWith(P + screenName + "$")) {
                connection.onServiceDisconnected(null); // as the system does when the services' process dies
                connections.add(connection);
            }
        }
        assertEquals(2, connections.size());
        // Even after the disconnect, stopping must unbind the same connections, which Robolectric
        // then lists as unbound.
        controller.pause().stop();
        assertTrue(shadowOf(app).getUnboundServiceConnections().containsAll(connections));
        // restart and resume run onRestart and onStart again, where the screen must bind once
        // more.
        controller.restart().resume();
        idle();
        assertTrue(shadowOf(app).getBoundServiceConnections().containsAll(connections));
    }
}
