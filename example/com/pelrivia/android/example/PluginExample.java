// Plays the game's part under Robolectric: opens an ad page and plays a video through the plug-in.
// The messages the plug-in sends show through the UnityPlayer stand-in's printing.
package com.pelrivia.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.pelrivia.android.videoplayer.ETMediaPlayer;
import com.pelrivia.android.webview.PelriviaFullScreenWebView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    @Test
    public void run() throws InterruptedException {
        String url = System.getProperty("url");
        String video = System.getProperty("video");
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        System.out.println("open page " + url);
        PelriviaFullScreenWebView.Create().open(1, url, true);
        looper.idle();
        for (int second = 0; second < 5; second++) {
            Thread.sleep(1000);
            looper.idleFor(Duration.ofSeconds(1));
        }

        // The device's decoder is the host: a file that exists can be played, one that doesn't can't.
        boolean playable = new File(video).isFile();
        if (playable) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(0, 0));
        else ShadowMediaPlayer.addException(DataSource.toDataSource(video), new IOException("no such file: " + video));

        System.out.println("prepare video " + video);
        ETMediaPlayer player = new ETMediaPlayer(2, video, 0);
        player.prepare();
        looper.idle();
        if (!playable) return;

        player.play();
        System.out.println("width " + player.getWidth() + ", height " + player.getHeight() + ", texture " + player.getTextureId());
        player.destroy();
    }
}
