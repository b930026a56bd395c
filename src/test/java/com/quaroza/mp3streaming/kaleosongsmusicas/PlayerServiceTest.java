/*
 * Drives PlayerService the way its host, its notification and PreviewActivity would. Each test
 * starts the service with a three-track list, then presses notification buttons, sends broadcasts
 * or binds a client. It then checks the shadow media player, the foreground notification and the
 * broadcasts sent. The service keeps its state in statics, so reset clears them before every test.
 * The shadow player only answers for sources registered there. After each step the main looper is
 * idled, so posted callbacks and broadcast delivery finish before the asserts.
 */
package com.quaroza.mp3streaming.kaleosongsmusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * Has one http URL with a space, one local path with a space and one without, so the tests can
     * see how each mode rewrites a source.
     */
    static final ArrayList<ItemListTrack> SONGS = new ArrayList<>(Arrays.asList(
            new ItemListTrack("One", "http://h/a b.mp3", "id1", "lyrics one"),
            new ItemListTrack("Two", "/sdcard/b c.mp3", "id2", "lyrics two"),
            new ItemListTrack("Three", "http://h/c.mp3", "id3", "lyrics three")));
    static ServiceController<PlayerService> controller;
    static PlayerService service;

    @Before
    public void reset() {
        // Statics outlive a test, so without this a previous test's player and selection would
        // leak into the next one.
        PlayerService.mediaPlayer = null;
        PlayerService.currentSelected = 0;
        PlayerService.trackDuration = 0;
        PreviewActivity.playPauseButton = null;
        // Both the %20 and the raw local path are registered because stream mode plays the encoded
        // form and offline mode the raw one.
        addSource("http://h/a%20b.mp3", 60000);
        addSource("/sdcard/b%20c.mp3", 90000);
        addSource("/sdcard/b c.mp3", 90000);
        addSource("http://h/c.mp3", 30000);
    }

    static void addSource(String source, int durationMs) {
        // The second MediaInfo argument is a zero preparation delay, so prepare completes on the
        // next looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new MediaInfo(durationMs, 0));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent startIntent(String mode, int selected) {
        return new Intent(app(), PlayerService.class).putExtra("SONGS", SONGS)
                .putExtra("SELECTED", selected).putExtra("ACTIVITY", mode);
    }

    /** Starts the service as the host does, and lets it bind to clients as the host would. */
    static void start(String mode, int selected) {
        Intent intent = startIntent(mode, selected);
        // No start flags and startId 1, as a first start from the host would use.
        controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        // Robolectric does not call onBind on its own, so the binder is registered here for
        // PreviewActivity's bindService to receive.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlayerService.class), service.onBind(intent));
        // Lets the prepared callback run and queued broadcasts be delivered, so playback has begun
        // when start returns.
        ShadowLooper.idleMainLooper();
    }

    static PreviewActivity preview(Intent intent) {
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return preview;
    }

    static void press(int button) {
        notificationView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static View notificationView() {
        // Inflates the RemoteViews of the latest startForeground notification into a new
        // FrameLayout, so each call shows the current button visibility and song name.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app(), new FrameLayout(app()));
    }

    static String songName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    static Intent lastBroadcast(String action) {
        Intent last = null;
        // Iterates over a copy of the list and keeps overwriting the match, so it returns the
        // newest broadcast with that action, or null if none was sent.
        for (Intent sent : new ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
            if (action.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }

    static void assertPlaying(String source) {
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        // Comparing with the exact form the caller passes shows whether the space was encoded.
        assertEquals(DataSource.toDataSource(source), shadowOf(PlayerService.mediaPlayer).getDataSource());
    }

    @Test
    public void startPlaysTheSelectedTrackUnderItsNotification() {
        start("stream", 0);
        assertEquals(0, lastBroadcast(PlayerService.ACTION_PLAY_START).getIntExtra("SELECT", -1));
        assertEquals(5, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("One", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("One", songName());
        assertPlaying("http://h/a%20b.mp3");
        // 60000 is the length reset registered for the %20 form of track 0.
        assertEquals(60000, service.maxDurations());
    }

    @Test
    public void pauseAndPlayButtonsToggleAndResumeWhereItPaused() {
        start("stream", 0);
        // Moves the clock 40 s, so the shadow player is at 40000 ms when paused. The last assert
        // then proves that play resumes there rather than restarting.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
        press(R.id.player_pause);
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        View view = notificationView();
        assertEquals(View.GONE, view.findViewById(R.id.player_pause).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.player_play).getVisibility());
        press(R.id.player_play);
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(View.GONE, notificationView().findViewById(R.id.player_play).getVisibility());
        assertEquals(40000, service.currentPositions());
    }

    @Test
    public void secondStartReleasesTheFirstPlayer() {
        start("stream", 0);
        MediaPlayer first = PlayerService.mediaPlayer;
        // Delivers a second onStartCommand, with startId 2 and track 1, to the same instance.
        controller.withIntent(startIntent("stream", 1)).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        // END is the shadow state after release, so the first player is freed and not just
        // stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlaying("/sdcard/b%20c.mp3");
        press(R.id.player_pause);
        // If a leftover receiver toggled as well, the second toggle would undo the pause and this
        // would fail.
        assertFalse("one tap, one toggle", PlayerService.mediaPlayer.isPlaying());
    }

    /** From "main" each pick is random, stays inside the list and is the track PLAY_CHANGE names. */
    @Test
    public void mainPicksInsideTheListAndPlayChangeNamesThePick() {
        start("main", 0);
        // Twenty random picks give many chances to land anywhere. Each pick must index SONGS,
        // match currentSelected and rename the notification.
        for (int i = 0; i < 20; i++) {
            press(R.id.player_next);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals(PlayerService.currentSelected, select);
            assertEquals(SONGS.get(select).getTrackId(), change.getStringExtra("TRACKID"));
            assertEquals(SONGS.get(select).getTrackName(), songName());
        }
    }

    @Test
    public void nextAndPreviousWrapAroundAndRenameTheNotification() {
        start("stream", 2);
        // From index 2, next gives 3, which equals the list size and wraps to 0.
        press(R.id.player_next);
        Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
        assertEquals(0, change.getIntExtra("SELECT", -1));
        assertEquals("id1", change.getStringExtra("TRACKID"));
        assertEquals("One", songName());
        assertPlaying("http://h/a%20b.mp3");
        // Previous from 0 wraps back to the last index, 2.
        press(R.id.player_previous);
        assertEquals(2, PlayerService.currentSelected);
        assertEquals("Three", songName());
        assertPlaying("http://h/c.mp3");
    }

    /** The close button's System.exit(0) runs in a child JVM; JUnit there exits with 1 if the test goes on. */
    @Test
    public void closeButtonEndsTheProcess() throws Exception {
        // Runs CloseRun in a new JVM with this classpath, since System.exit here would also end
        // the current test run.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", CloseRun.class.getName()).redirectErrorStream(true).start();
        // Reads all output before waitFor so a full pipe cannot block the child. The output
        // becomes the failure message.
        String output = new String(child.getInputStream().readAllBytes());
        assertEquals(output, 0, child.waitFor());
    }

    @RunWith(RobolectricTestRunner.class)
    public static class CloseRun {
        @Test
        public void pressClose() {
            start("stream", 0);
            press(R.id.player_close);
            fail("the close button left the process running");
        }
    }

    @Test
    public void buttonBroadcastsWithoutThisInstancesTokenAreIgnored() {
        start("stream", 0);
        press(R.id.player_pause);
        // Keeps a pause intent that carries the token of the instance destroyed next.
        Intent earlier = lastBroadcast(PlayerService.NOTIFY_PAUSE);
        controller.destroy();
        start("stream", 0);
        // An intent with the old token and one with no token at all must both leave the new
        // instance playing.
        for (Intent foreign : new Intent[] {earlier, new Intent(PlayerService.NOTIFY_PAUSE)}) {
            app().sendBroadcast(foreign);
            ShadowLooper.idleMainLooper();
            assertTrue(PlayerService.mediaPlayer.isPlaying());
        }
    }

    @Test
    public void tappingTheNotificationOpensPreviewWithTheTracksLyrics() throws Exception {
        start("stream", 1);
        // contentIntent is what a tap on the notification body fires.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("SELECT", -1));
        assertEquals("notification", opened.getStringExtra("NOTI"));
        // Building the activity from the intent that was actually started checks that its LYRICS
        // extra holds track 1's lyrics.
        TextView lyrics = preview(opened).findViewById(R.id.lyrics);
        assertEquals("lyrics two", lyrics.getText().toString());
    }

    @Test
    public void boundClientControlsTheService() {
        start("stream", 0);
        // A null intent means no extras. The binding still connects through the binder registered
        // in start, and preview idles the looper so service is set.
        PlayerService bound = preview(null).service;
        bound.changeTrack(1);
        ShadowLooper.idleMainLooper();
        assertPlaying("/sdcard/b%20c.mp3");
        // 90000 is the length registered for track 1's encoded path.
        assertEquals(90000, bound.maxDurations());
        bound.seekPosition(5000);
        ShadowLooper.idleMainLooper();
        assertEquals(5000, bound.currentPositions());
        bound.pauseTrack();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
    }

    @Test
    public void finishedLastTrackMovesOnToTheFirst() {
        start("stream", 2);
        // 30 s is track 2's registered length, so the shadow player completes it. The service then
        // moves on and wraps to index 0.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Intent completed = lastBroadcast(PlayerService.ACTION_PLAY_COMPLETED);
        assertEquals(0, completed.getIntExtra("SELECT", -1));
        assertEquals("id1", completed.getStringExtra("TRACKID"));
        assertPlaying("http://h/a%20b.mp3");
    }

    @Test
    public void stoppingReleasesThePlayerAndItsReceiver() {
        start("stream", 0);
        MediaPlayer player = PlayerService.mediaPlayer;
        controller.destroy();
        assertNull(PlayerService.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // No receiver remains for NOTIFY_PAUSE, so a later notification button cannot reach the
        // destroyed service.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(PlayerService.NOTIFY_PAUSE)).isEmpty());
    }

    @Test
    public void previewButtonTogglesPlaybackAndItsImage() {
        start("stream", 0);
        preview(null);
        // The click goes through the bound service's pauseTrack, which also sets the button's
        // drawable checked below.
        PreviewActivity.playPauseButton.performClick();
        assertFalse(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.playys, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
        PreviewActivity.playPauseButton.performClick();
        assertTrue(PlayerService.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pausse, shadowOf(PreviewActivity.playPauseButton.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void offlineKeepsSpacesInLocalPaths() {
        start("offline", 1);
        // Offline mode plays the local path with its space unchanged, unlike stream mode's %20.
        assertPlaying("/sdcard/b c.mp3");
    }
}
