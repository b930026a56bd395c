package com.quaroza.mp3streaming.kaleosongsmusicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    static final ArrayList<ItemListTrack> SONGS = new ArrayList<>(Arrays.asList(
            new ItemListTrack("One", "http://h/a b.mp3", "id1", "lyrics one"),
            new ItemListTrack("Two", "/sdcard/b c.mp3", "id2", "lyrics two"),
            new ItemListTrack("Three", "http://h/c.mp3", "id3", "lyrics three")));
    static ServiceController<PlayerService> controller;
    static PlayerService service;

    @Before
    public void reset() {
        PlayerService.mediaPlayer = null;
        PlayerService.currentSelected = 0;
        PlayerService.durt = 0;
        PreviewActivity.playPauseButton = null;
        addSource("http://h/a%20b.mp3", 60000);
        addSource("/sdcard/b%20c.mp3", 90000);
        addSource("/sdcard/b c.mp3", 90000);
        addSource("http://h/c.mp3", 30000);
    }

    static void addSource(String source, int durationMs) {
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
        controller = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), PlayerService.class), service.onBind(intent));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void press(int button) {
        notificationView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View notificationView() {
        return shadowOf(service).getLastForegroundNotification().contentView.apply(app(), new FrameLayout(app()));
    }

    static String songName() {
        return ((TextView) notificationView().findViewById(R.id.player_song_name)).getText().toString();
    }

    static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent sent : new ArrayList<>(shadowOf(app()).getBroadcastIntents())) {
            if (action.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }

    static void assertPlaying(String source) {
        assertTrue(PlayerService.mediaPlayer.isPlaying());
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
        assertEquals(60000, service.maxDurations());
    }

    @Test
    public void pauseAndPlayButtonsToggleAndResumeWhereItPaused() {
        start("stream", 0);
        idleFor(40000);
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
        controller.withIntent(startIntent("stream", 1)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertPlaying("/sdcard/b%20c.mp3");
    }

    /** From "main" each pick is random, stays inside the list and is the track PLAY_CHANGE names. */
    @Test
    public void mainPicksInsideTheListAndPlayChangeNamesThePick() {
        start("main", 0);
        for (int i = 0; i < 20; i++) {
            press(R.id.player_next);
            Intent change = lastBroadcast(PlayerService.ACTION_PLAY_CHANGE);
            int select = change.getIntExtra("SELECT", -1);
            assertEquals(PlayerService.currentSelected, select);
            assertEquals(SONGS.get(select).getTrackId(), change.getStringExtra("TRACKID"));
            assertEquals(SONGS.get(select).getTrackName(), songName());
        }
    }
}
