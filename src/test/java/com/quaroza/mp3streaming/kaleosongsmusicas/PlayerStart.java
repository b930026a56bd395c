/*
 * Builds a track list from system properties, registers each source with the shadow player, and
 * starts the service once. It idles the main looper so preparation and broadcasts complete, then
 * prints every broadcast, the notification's title and text, and whether the player is playing. It
 * is one JUnit test, so it is launched through a JUnit runner with the -D options.
 */
package com.quaroza.mp3streaming.kaleosongsmusicas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;

/**
 * The start: runs PlayerService in Robolectric, Android's stand-in, with ShadowMediaPlayer as the
 * audio device, on the tracks named on the command line, and prints what the service did.
 * -Dtracks="name|path or URL;..." -Dmode=stream|main|offline -Dlength=track length in ms
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

    @Test
    public void play() {
        Application app = RuntimeEnvironment.getApplication();
        // Every track gets the same length, 180000 ms unless -Dlength is set, with zero
        // preparation delay.
        MediaInfo length = new MediaInfo(Integer.getInteger("length", 180000), 0);
        ArrayList<ItemListTrack> songs = new ArrayList<>();
        // -Dtracks is required, and every entry needs a '|', or this loop throws before the
        // service starts.
        for (String track : System.getProperty("tracks").split(";")) {
            // Limit 2 keeps any later '|' as part of the path or URL.
            String[] nameAndUrl = track.split("\\|", 2);
            // The track id is the list position as a string, so ids run 0, 1, 2 in order. Lyrics
            // are left empty.
            songs.add(new ItemListTrack(nameAndUrl[0], nameAndUrl[1], String.valueOf(songs.size()), ""));
            // The device answers for the source as given and with its spaces encoded.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(nameAndUrl[1]), length);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(nameAndUrl[1].replaceAll(" ", "%20")), length);
        }
        Intent intent = new Intent(app, PlayerService.class).putExtra("SONGS", songs)
                .putExtra("SELECTED", 0).putExtra("ACTIVITY", System.getProperty("mode", "stream"));
        PlayerService service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1).get();
        // Without this the prepare callback and broadcasts stay queued, and nothing would be
        // playing yet.
        shadowOf(Looper.getMainLooper()).idle();

        // SELECT prints -1 for broadcasts that carry no such extra.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast " + sent.getAction() + " SELECT=" + sent.getIntExtra("SELECT", -1));
        }
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        System.out.println((PlayerService.mediaPlayer.isPlaying() ? "playing " : "not playing ")
                + PlayerService.track_url_start + ", duration " + service.maxDurations() + " ms");
    }
}
