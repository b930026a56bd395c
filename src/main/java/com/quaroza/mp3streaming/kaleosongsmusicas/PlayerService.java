/*
 * Plays a list of tracks in a background service and keeps the player, track list, selected index
 * and duration in static fields that other classes can read directly. A start intent supplies the
 * list, the index and an activity tag. onStartCommand posts a foreground notification, builds a
 * new MediaPlayer, prepares it asynchronously and registers a receiver for the notification
 * buttons. Button taps, bound clients using PlayerBinder, and track completion then change that
 * shared state, replacing the player whenever the track changes and broadcasting the new index.
 * The "offline" tag keeps track URLs unchanged, while the "main" tag swaps the chosen index for a
 * random one when tracks change.
 */
package com.quaroza.mp3streaming.kaleosongsmusicas;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

/**
 * Implements both player callbacks, but the players created here get anonymous prepared listeners,
 * and only onCompletion is registered as this instance on each new player.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public static final String INTENT_BASE_NAME = "com.quaroza.mp3streaming.kaleosongsmusicas.PlayerService";
    /**
     * Only the completion action carries the class-name prefix, while the start and change actions
     * are the bare strings below, so receivers must filter on these exact values.
     */
    public static final String ACTION_PLAY_COMPLETED = INTENT_BASE_NAME + ".ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_START = "PLAY_START";
    public static final String ACTION_PLAY_CHANGE = "PLAY_CHANGE";
    /**
     * Notification button actions: the base name is joined to "musicplayer" with no dot, for
     * example ending in "PlayerServicemusicplayer.next".
     */
    public static final String NOTIFY_PREVIOUS = INTENT_BASE_NAME+"music" + "player" + ".previous";
    public static final String NOTIFY_CLOSE = INTENT_BASE_NAME+"music" + "player" + ".close";
    public static final String NOTIFY_PAUSE = INTENT_BASE_NAME+"music" + "player" + ".pause";
    public static final String NOTIFY_PLAY = INTENT_BASE_NAME+"music" + "player" + ".play";
    public static final String NOTIFY_NEXT = INTENT_BASE_NAME+"music" + "player" + ".next";
    /**
     * One player is shared through this static field; each track change replaces it, and release
     * or destroy sets it to null.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Index into songArray of the track now loaded; all navigation wraps it within 0 to size-1.
     */
    public static int currentSelected = 0;
    public static String track_url_start;
    public static ArrayList<ItemListTrack> songArray = new ArrayList<>();
    /**
     * Duration in milliseconds, written only when a player finishes preparing, so it still holds
     * the previous track's value until then.
     */
    public static int trackDuration = 0;
    public static String trackID , currentActivity;
    private static final String EXTRA_NOTIFY_TOKEN = INTENT_BASE_NAME + ".NOTIFY_TOKEN";
    /**
     * Each service instance gets a random token that is put into every button intent; the receiver
     * ignores any broadcast that lacks it.
     */
    private final String notifyToken = UUID.randomUUID().toString();
    final IBinder mBinder = new PlayerBinder();
    RemoteViews contentView;
    NotificationCompat.Builder notificationBuilder;
    private boolean receiverRegistered = false;

    /**
     * Starts the shared static player whenever this callback runs.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {

        mediaPlayer.start();
        if (mp == mediaPlayer) {
            mediaPlayer.start();
        }
    }

    /**
     * The intent must carry a serializable "SONGS" list and an "ACTIVITY" string, or this method
     * throws; "SELECTED" defaults to 0.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        songArray =(ArrayList<ItemListTrack>) intent.getExtras().getSerializable("SONGS");
        currentSelected = intent.getIntExtra("SELECTED", 0);
        currentActivity = intent.getStringExtra("ACTIVITY");
        // Removes any earlier foreground notification before noti posts a fresh one for the new
        // list.
        stopForeground(true);
        // Spaces are escaped for streaming, so "a b.mp3" becomes "a%20b.mp3"; offline paths are
        // then reset to the raw value.
        track_url_start =songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        if (currentActivity.equals("offline")){
            track_url_start =songArray.get(currentSelected).getTrackUrl();
        }
        // Tells listening screens which index started, before the player exists.
        Intent intents = new Intent();
        intents.setAction(ACTION_PLAY_START);
        intents.putExtra("SELECT", currentSelected);
        sendBroadcast(intents);
        noti(songArray, currentSelected);
        // Frees the previous player so only one MediaPlayer holds audio resources at a time.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                // Playback starts only in the prepared callback, which is also the point where the
                // duration becomes known to maxDurations.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        trackDuration = mp.getDuration();
                    }
                });

            } catch (Exception e) {
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NOTIFY_CLOSE);
        intentFilter.addAction(NOTIFY_NEXT);
        intentFilter.addAction(NOTIFY_PAUSE);
        intentFilter.addAction(NOTIFY_PLAY);
        intentFilter.addAction(NOTIFY_PREVIOUS);
        // A second start must not register the receiver again, or each tap would be handled twice.
        if (!receiverRegistered) {
            registerReceiver(playerReceiver, intentFilter);
            receiverRegistered = true;
        }
        // The system will not recreate the service on its own after it is killed, so a new start
        // intent is needed.
        return START_NOT_STICKY;
    }

    /**
     * Toggles playback through mPausePlay and shows the icon for the next action: the pause icon
     * once playing, the play icon once paused. If the player is null, nothing happens.
     */
    public void pauseTrack() {
        if (mediaPlayer != null) {
            Drawable drw;
            if (mPausePlay(currentSelected)) {
                Resources res = getResources();
                // The themed getDrawable overload exists only from API 21, so older devices use
                // the theme-less call.
                if (Build.VERSION.SDK_INT >= 21) {
                    drw = res.getDrawable(R.mipmap.pausse, getApplicationContext().getTheme());
                } else {
                    drw = res.getDrawable(R.mipmap.pausse);
                }
            // The preview screen's button is static and may be absent, so it is updated only when
            // set.
            if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drw); // set new image
                }
            } else {
                Resources res = getResources();
                if (Build.VERSION.SDK_INT >= 21) {
                    drw = res.getDrawable(R.mipmap.playys, getApplicationContext().getTheme());
                } else {
                    drw = res.getDrawable(R.mipmap.playys);
                }
              if (PreviewActivity.playPauseButton != null) {
                    PreviewActivity.playPauseButton.setImageDrawable(drw);
                }
            }
        }
    }

    /**
     * Uses the given index except under the "main" tag, where a random index from 0 to size-1
     * replaces it. For a list of 10 that is 0 to 9, and it can repeat the current track.
     */
    public void changeTrack(int selected) {
        currentSelected = selected;
        if (currentActivity.equals("main")){
            Random r = new Random();
            int i1 = r.nextInt( songArray.size());
            currentSelected = i1;
        }
        if (currentActivity.equals("offline")){
            track_url_start =songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        // Listeners receive the new index, track id and lyrics before the old player is torn down.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_CHANGE);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        intent.putExtra("LYRICS",songArray.get(currentSelected).getTrackLyrics());
        sendBroadcast(intent);
        // Unlike release(), this stops the player unconditionally before releasing it.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {

            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        trackDuration = mp.getDuration();
                    }
                });
            }catch (Exception e){

            }
        }
        // The builder exists only after noti has run, so the title is refreshed only once a
        // notification has been posted.
        if (notificationBuilder!=null) {
            notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
            startForeground(5, notificationBuilder.build());
        }
    }

    /**
     * Returns true when it resumed playback and false when it paused. It needs a non-null player.
     */
    public boolean mPausePlay(int selected) {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            return false;
        } else {
            mediaPlayer.start();
            return true;
        }

    }

    /**
     * Starting after the seek means seeking a paused track also resumes it.
     */
    public void seekPosition(int positionSeek) {
        mediaPlayer.seekTo(positionSeek);
        mediaPlayer.start();

    }

    /**
     * Returns 0 until the first track has prepared.
     */
    public int maxDurations() {
        return trackDuration;
    }

    public int currentPositions() {
        return mediaPlayer.getCurrentPosition();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Advances to the next track and wraps at the end: with 5 tracks, index 4 goes to 0 and index
     * 2 goes to 3. Under "main" the result is replaced by a random index.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (currentSelected == songArray.size() - 1) {
            currentSelected = 0;
        } else {
            currentSelected++;
        }
        if (currentActivity.equals("main")){
            Random r = new Random();
            int i1 = r.nextInt( songArray.size());
            currentSelected = i1;
        }
        if (currentActivity.equals("offline")){
            track_url_start =songArray.get(currentSelected).getTrackUrl();
        }else {
            track_url_start = songArray.get(currentSelected).getTrackUrl().replaceAll(" ", "%20");
        }
        // The completion broadcast sends the index and track id but no lyrics, and the
        // notification title is not refreshed here.
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAY_COMPLETED);
        intent.putExtra("SELECT", currentSelected);
        intent.putExtra("TRACKID", songArray.get(currentSelected).getTrackId());
        sendBroadcast(intent);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        if (!mediaPlayer.isPlaying()) {
            try {
                mediaPlayer.setDataSource(track_url_start);
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                        trackDuration = mp.getDuration();
                    }
                });
            }catch (Exception e){
            }
        }
    }

    /**
     * Stops only a playing player, then releases it and clears the static reference.
     */
    private void release() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

    }

    /**
     * Frees the player and unregisters the button receiver when the service ends.
     */
    @Override
    public void onDestroy() {

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        if (playerReceiver!=null){
                unregisterReceiver(playerReceiver);
            }

        super.onDestroy();

    }

    @Override
    public void onCreate() {
        super.onCreate();


    }

    /**
     * Builds the notification, whose tap opens PreviewActivity with the selected index, lyrics and
     * a "notification" marker. Request code 0 with FLAG_UPDATE_CURRENT means each call updates the
     * extras of the same pending intent.
     */
    public void noti(ArrayList<ItemListTrack> searchArray, int selected) {

        Intent resultIntent = new Intent(this, PreviewActivity.class);
        resultIntent.putExtra("SELECT", selected);
        resultIntent.putExtra("LYRICS",searchArray.get(selected).getTrackLyrics());
        resultIntent.putExtra("NOTI","notification");
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        contentView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.player_small_notification);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(searchArray.get(selected).getTrackName())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(resultPendingIntent)
                .setCustomContentView(contentView);
        notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, searchArray.get(selected).getTrackName());
        setListeners(contentView);
        // Foreground id 5 is reused everywhere, so each startForeground call replaces this one
        // notification.
        startForeground(5, notificationBuilder.build());
    }

    /**
     * Binds each button in the custom layout to a broadcast. All use request code 0, but their
     * actions differ, so each gets its own PendingIntent.
     */
    public void setListeners(RemoteViews view) {
        try {


            Intent previous = notifyIntent(NOTIFY_PREVIOUS);
            PendingIntent pendingPreviousIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_previous, pendingPreviousIntent);

            Intent close = notifyIntent(NOTIFY_CLOSE);
            PendingIntent pendingCloseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, close, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_close, pendingCloseIntent);

            Intent pause = notifyIntent(NOTIFY_PAUSE);
            PendingIntent pendingPauseIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, pause, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_pause, pendingPauseIntent);

            Intent next = notifyIntent(NOTIFY_NEXT);
            PendingIntent pendingNextIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, next, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_next, pendingNextIntent);

            Intent play = notifyIntent(NOTIFY_PLAY);
            PendingIntent pendingPlayIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, play, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.player_play, pendingPlayIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The package limits delivery to this app, and the token ties the tap to this service
     * instance.
     */
    private Intent notifyIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(getApplicationContext().getPackageName());
        intent.putExtra(EXTRA_NOTIFY_TOKEN, notifyToken);
        return intent;
    }

    /**
     * Handles notification taps. Play and pause both call the pauseTrack toggle and differ only in
     * which button they reveal afterwards.
     */
    public BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without an action or with a token from another instance are dropped.
            if (intent.getAction() == null || !notifyToken.equals(intent.getStringExtra(EXTRA_NOTIFY_TOKEN))) {
                return;
            }
            if (intent.getAction().equals(NOTIFY_PLAY)) {
              // After a play tap, the layout shows the pause button and hides the play button.
              notificationBuilder.getContentView().setViewVisibility(R.id.player_pause,View.VISIBLE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play,View.GONE);
                pauseTrack();
               notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_PAUSE)) {
                // After a pause tap, the layout shows the play button instead.
                notificationBuilder.getContentView().setViewVisibility(R.id.player_pause,View.GONE);
                notificationBuilder.getContentView().setViewVisibility(R.id.player_play,View.VISIBLE);
                pauseTrack();
              notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            } else if (intent.getAction().equals(NOTIFY_NEXT)) {
                // Steps forward with wrap-around: with 3 tracks, index 2 goes to 0. changeTrack
                // may still pick a random index under "main".
                if (currentSelected == songArray.size() - 1) {
                    currentSelected = 0;
                } else {
                    currentSelected++;
                }
                changeTrack(currentSelected);
               // Rebuilding with the same id pushes the new title to the visible notification.
               notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());

            } else if (intent.getAction().equals(NOTIFY_CLOSE)) {
                // Ends the whole app process at once, so onDestroy is not run.
                System.exit(0);
            } else if (intent.getAction().equals(NOTIFY_PREVIOUS)) {
                // wrap around to the last track when going back from the first one
                if (currentSelected <= 0) {
                    currentSelected = songArray.size() - 1;
                } else {
                    currentSelected--;
                }
                changeTrack(currentSelected);
               notificationBuilder.getContentView().setTextViewText(R.id.player_song_name, songArray.get(currentSelected).getTrackName());
                startForeground(5, notificationBuilder.build());
            }
        }
    };


    /**
     * Lets bound components call the service's public playback methods directly; getService is
     * package-private.
     */
    public class PlayerBinder extends Binder {
        PlayerService getService() {
            return PlayerService.this;
        }
    }

}
