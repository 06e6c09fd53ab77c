/*
 * Plays a video from a URI into an external texture, looped and muted, and reports to a listener
 * through Messenger. The constructor picks the texture backend from renderType (0 OpenGL, 1
 * Vulkan) and registers for activity lifecycle callbacks. prepare() builds the MediaPlayer and
 * prepares it asynchronously. onPrepared then binds the player to the texture and sends event 2,
 * while a failure inside prepare sends -1. play and pause flip the isPlaying flag, pausing the
 * Unity activity pauses playback, and destroy releases the player, the texture and the callback
 * registration.
 */
package com.pelrivia.android.videoplayer;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.pelrivia.android.Messenger;
import com.pelrivia.android.NativeClass;
import com.pelrivia.android.render.ExternalTexture;
import com.pelrivia.android.render.OpenGLExternalTexture;
import com.pelrivia.android.render.VulkanExternalTexture;
import com.safedk.android.internal.partials.AdvertyVideoBridge;
import com.unity3d.player.UnityPlayer;

public class ETMediaPlayer extends NativeClass implements MediaPlayer.OnPreparedListener, Application.ActivityLifecycleCallbacks {
    private final int MEDIA_PLAYER_PREPARED_EVENT = 2;
    private final int ERROR_EVENT = -1;

    /**
     * Holds the last requested state; play and pause return early when it already matches, so
     * repeated calls do nothing.
     */
    private boolean isPlaying;

    private MediaPlayer mediaPlayer;
    private String uri;
    private ExternalTexture externalTexture;

    public ETMediaPlayer(int id, String uri, int renderType) {
        super(id);
        this.uri = uri;

        switch (renderType) {
            case 0:
                externalTexture = new OpenGLExternalTexture(id);
                break;
            case 1:
                externalTexture = new VulkanExternalTexture(id);
        }

        // destroy undoes this registration, so each constructed player should be destroyed exactly
        // once.
        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public void destroy() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                AdvertyVideoBridge.MediaPlayerStop(mediaPlayer);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        externalTexture.Destroy();
        UnityPlayer.currentActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Width and height read the player directly, so they need prepare to have run and destroy not
     * yet.
     */
    public int getHeight() { return mediaPlayer.getVideoHeight(); }
    public int getTextureId() { return externalTexture.GetTextureId(); }
    public int getWidth() { return mediaPlayer.getVideoWidth(); }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) {
        // Only the Unity activity's pause stops playback. onActivityResumed does nothing, so
        // isPlaying stays false and play has to be called again.
        if (activity != UnityPlayer.currentActivity) return;
        if (!isPlaying) return;
        pause();
    }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setLooping(true);
        mp.setVolume(0,0);


        // The player is configured and bound before the listener is notified, so a play call made
        // on event 2 renders into the texture.
        externalTexture.BindMediaPlayer(mp);

        Messenger.send(getListenerId(), MEDIA_PLAYER_PREPARED_EVENT);
    }

    public void pause() {
        if (!isPlaying) return;

        isPlaying = false;
        mediaPlayer.pause();
    }

    public void play() {
        if (isPlaying) return;

        AdvertyVideoBridge.MediaPlayerStart(mediaPlayer);
        isPlaying = true;
    }

    public void prepare() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setDataSource(this.uri);
            // prepareAsync returns at once and onPrepared, registered above, runs when the player
            // is ready. An exception from creating, setting the source or preparing sends
            // ERROR_EVENT instead.
            mediaPlayer.prepareAsync();
        }
        catch (Exception ex) {
            Messenger.send(getListenerId(), ERROR_EVENT);
        }
    }
}
