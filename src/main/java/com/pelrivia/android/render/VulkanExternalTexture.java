package com.pelrivia.android.render;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaPlayer;

/**
 * Vulkan can't sample a GL texture, so the player draws into an ImageReader of the video's size.
 * The newest image is kept for the renderer under the id the texture was made with.
 */
public class VulkanExternalTexture extends ExternalTexture {
    private final int textureId;
    private ImageReader imageReader;
    private Image currentImage;

    public VulkanExternalTexture(int id) { textureId = id; }

    @Override
    public void BindMediaPlayer(MediaPlayer mediaPlayer) {
        imageReader = ImageReader.newInstance(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight(), ImageFormat.PRIVATE, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image == null) return;
                if (currentImage != null) currentImage.close();
                currentImage = image;
            }
        }, null);
        mediaPlayer.setSurface(imageReader.getSurface());
    }

    @Override
    public int GetTextureId() { return textureId; }

    @Override
    public void Destroy() {
        if (currentImage != null) currentImage.close();
        if (imageReader != null) imageReader.close();
    }
}
