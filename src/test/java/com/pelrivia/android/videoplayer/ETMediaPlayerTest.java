/*
 * Drives ETMediaPlayer under Robolectric against a shadowed MediaPlayer, and reads what it sends
 * the game by capturing System.out, where UnityPlayer prints each message. setUp registers a
 * playable video and a create listener that fakes the video's size and keeps the created player
 * and its shadow for assertions. prepared() builds a player, prepares it and drains the main
 * looper so asynchronous preparation has finished before any check. tearDown puts System.out back.
 */
package com.pelrivia.android.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ETMediaPlayerTest {
    private static final String VIDEO = "/videos/intro.mp4";

    /**
     * Every printed message lands here in send order, so exact-string assertions see all output
     * since setUp.
     */
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();
    private final PrintStream out = System.out;
    private ActivityController<Activity> controller;
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        UnityPlayer.currentActivity = controller.get();
        System.setOut(new PrintStream(messages, true));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Robolectric's player decodes nothing, so the video's size is given here.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
            created.setVolume(1, 1);
            mediaPlayer = created;
            player = shadow;
        });
    }

    @After
    public void tearDown() { System.setOut(out); }

    private ETMediaPlayer prepared(int renderType) {
        ETMediaPlayer etMediaPlayer = new ETMediaPlayer(2, VIDEO, renderType);
        etMediaPlayer.prepare();
        shadowOf(Looper.getMainLooper()).idle();
        return etMediaPlayer;
    }

    @Test
    public void preparedPlayerLoopsSilentlyIntoTexture() {
        ETMediaPlayer etMediaPlayer = prepared(0);

        // Exactly one message, event 2 for listener 2, is printed after preparing, and nothing
        // else.
        assertEquals("PelriviaMessenger OnMessage 2,2\n", messages.toString());
        assertTrue(mediaPlayer.isLooping());
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertEquals(640, etMediaPlayer.getWidth());
        assertEquals(360, etMediaPlayer.getHeight());
        // Render type 0 gets a freshly generated GL texture name, which is nonzero.
        assertTrue(etMediaPlayer.getTextureId() > 0);
    }

    @Test
    public void vulkanTextureKeepsItsId() {
        // Render type 1 generates no GL texture, so the id is the constructor's first argument, 2.
        assertEquals(2, prepared(1).getTextureId());
        assertEquals("PelriviaMessenger OnMessage 2,2\n", messages.toString());
    }

    @Test
    public void unplayableUriSendsError() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("/videos/missing.mp4"), new IOException("not found"));
        // No looper idling happens here, so the -1 error message is printed during prepare()
        // itself.
        new ETMediaPlayer(2, "/videos/missing.mp4", 0).prepare();

        assertEquals("PelriviaMessenger OnMessage 2,-1\n", messages.toString());
    }

    @Test
    public void playPauseAndDestroy() {
        ETMediaPlayer etMediaPlayer = prepared(0);
        etMediaPlayer.play();
        assertEquals(State.STARTED, player.getState());

        etMediaPlayer.pause();
        assertEquals(State.PAUSED, player.getState());

        etMediaPlayer.play();
        etMediaPlayer.destroy();
        assertEquals(State.END, player.getState());
        // Pausing the activity after destroy must reach the released player without throwing, or
        // the test fails.
        controller.pause();
    }

    @Test
    public void onlyGameActivityPausePausesPlayer() {
        ETMediaPlayer etMediaPlayer = prepared(0);
        etMediaPlayer.play();

        // Pausing some other activity leaves the player running; only
        // UnityPlayer.currentActivity's pause counts.
        Robolectric.buildActivity(Activity.class).setup().pause();
        assertEquals(State.STARTED, player.getState());

        controller.pause();
        assertEquals(State.PAUSED, player.getState());
        // play after such a pause starts the player again.
        etMediaPlayer.play();
        assertEquals(State.STARTED, player.getState());
    }
}
