package com.ellelor.mlbbnewheroringtones;

import android.content.Intent;
import android.os.IBinder;

/**
 * The player service the soundboard screens bind and command: any bind intent gets the
 * {@link AudioService}, and the command actions of its getters play, pause, stop or move in the
 * playlist the screen set.
 */
public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
            stopSelf(startId);
        } else if (getNextAction().equals(action)) {
            next();
        } else if (getPreviousAction().equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }
}
