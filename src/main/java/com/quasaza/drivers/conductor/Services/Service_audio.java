/*
 * Plays the device's default ringtone in a loop from the first start until the service is stopped;
 * if that cannot be created, it plays the bundled sound instead.
 */
package com.quasaza.drivers.conductor.Services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.IBinder;

import com.quasaza.drivers.R;

/**
 * Rings, in a loop, while a ride request is on screen; stopService ends it.
 */
public class Service_audio extends Service {

    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts reuse the one player, so a second request never overlaps a second sound.
        if (player == null) {
            player = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // MediaPlayer.create returns null when the source cannot be prepared, for example when
            // no default ringtone is set.
            if (player == null) {
                player = MediaPlayer.create(this, R.raw.on);
            }
            if (player != null) {
                player.setLooping(true);
                player.start();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            // Released and nulled so native resources are freed and a later start builds a new
            // player.
            player.release();
            player = null;
        }
    }
}
