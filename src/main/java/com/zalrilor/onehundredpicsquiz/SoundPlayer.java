/*
 * A SoundPool of up to four streams loads the tap sound once. playTap plays it at full volume on
 * both channels, once, at normal speed.
 */
package com.zalrilor.onehundredpicsquiz;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Plays the game's short sounds.
 */
public class SoundPlayer {
    private final SoundPool soundPool;
    private final int tapSound;

    public SoundPlayer(Context context) {
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        tapSound = soundPool.load(context, R.raw.tap, 1);
    }

    public void playTap() {
        soundPool.play(tapSound, 1f, 1f, 1, 0, 1f);
    }
}
