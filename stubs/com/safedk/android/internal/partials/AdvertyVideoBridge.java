// Stand-in for the SafeDK ad-monitoring service: it only makes the call it wraps.
package com.safedk.android.internal.partials;

import android.media.MediaPlayer;

public class AdvertyVideoBridge {
    public static void MediaPlayerStart(MediaPlayer mediaPlayer) { mediaPlayer.start(); }

    public static void MediaPlayerStop(MediaPlayer mediaPlayer) { mediaPlayer.stop(); }
}
