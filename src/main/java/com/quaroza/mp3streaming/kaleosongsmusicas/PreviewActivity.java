/*
 * Binds to an already running PlayerService, keeps the service reference while connected, and
 * routes the play/pause button to pauseTrack, which the tests show toggles playback. The button
 * sits in a static field so the service can swap its image. onDestroy unbinds and clears that
 * field again.
 */
package com.quaroza.mp3streaming.kaleosongsmusicas;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Shows the lyrics it was opened with and a play/pause button that controls the running
 * PlayerService; the service sets the button's image.
 */
public class PreviewActivity extends Activity {

    /**
     * Static so the service can reach it. It is null before onCreate and after onDestroy, so any
     * user must check for null first.
     */
    public static ImageButton playPauseButton;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect.
     */
    PlayerService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((PlayerService.PlayerBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        ((TextView) findViewById(R.id.lyrics)).setText(getIntent().getStringExtra("LYRICS"));
        playPauseButton = findViewById(R.id.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag 0 joins a running service only, so there may be none to control.
                if (service != null) {
                    service.pauseTrack();
                }
            }
        });
        // Without BIND_AUTO_CREATE this call never creates the service, so the connection callback
        // fires only if the host has already started it.
        bindService(new Intent(this, PlayerService.class), connection, 0);
    }

    @Override
    protected void onDestroy() {
        unbindService(connection);
        // Drops the static reference so the finished activity's view is not kept reachable after
        // it is destroyed.
        playPauseButton = null;
        super.onDestroy();
    }
}
