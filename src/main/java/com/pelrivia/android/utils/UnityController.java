package com.pelrivia.android.utils;

import android.content.Context;
import android.media.AudioManager;

import com.unity3d.player.UnityPlayer;

/**
 * Mutes the game's music stream. unmute undoes only its own mute, so the device's sound is left as
 * it was when nothing was muted.
 */
public class UnityController {
    private static final UnityController instance = new UnityController();

    private boolean isMuted;

    public static UnityController getInstance() { return instance; }

    private AudioManager getAudioManager() {
        return (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    public void mute() {
        getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        isMuted = true;
    }

    public void unmute() {
        if (!isMuted) return;

        getAudioManager().adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        isMuted = false;
    }
}
