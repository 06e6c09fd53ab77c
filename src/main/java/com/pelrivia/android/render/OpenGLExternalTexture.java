/*
 * Generates one GL texture and binds it as an external OES target, then wraps it in a
 * SurfaceTexture and a Surface. BindMediaPlayer hands that Surface to a MediaPlayer, so decoded
 * frames land in the texture the game samples through GetTextureId. Each frame-available callback
 * latches the newest frame with updateTexImage. The constructor issues GLES20 calls, so it needs a
 * current GL context. Destroy releases the Surface, then the SurfaceTexture, then deletes the
 * texture.
 */
package com.pelrivia.android.render;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

/**
 * An external OES texture; the player draws into a SurfaceTexture on it, and each new frame is
 * latched into the texture.
 */
public class OpenGLExternalTexture extends ExternalTexture {
    private final int textureId;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;

    public OpenGLExternalTexture(int id) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture texture) {
                texture.updateTexImage();
            }
        });
        surface = new Surface(surfaceTexture);
    }

    @Override
    public void BindMediaPlayer(MediaPlayer mediaPlayer) { mediaPlayer.setSurface(surface); }

    @Override
    public int GetTextureId() { return textureId; }

    @Override
    public void Destroy() {
        surface.release();
        surfaceTexture.release();
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
    }
}
