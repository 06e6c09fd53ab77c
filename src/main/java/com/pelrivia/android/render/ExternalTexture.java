package com.pelrivia.android.render;

import android.media.MediaPlayer;

/**
 * A texture the game draws, into which a MediaPlayer renders its frames.
 */
public abstract class ExternalTexture {
    public abstract void BindMediaPlayer(MediaPlayer mediaPlayer);

    public abstract int GetTextureId();

    public abstract void Destroy();
}
