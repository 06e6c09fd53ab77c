/*
 * Builds the text "listenerId,event" and hands it to UnityPlayer.UnitySendMessage, always
 * addressed to one fixed receiving object and method.
 */
package com.pelrivia.android;

import com.unity3d.player.UnityPlayer;

/**
 * Sends events to the game's receiving object as "listenerId,event[,data]", the data last.
 */
public class Messenger {
    public static final String RECEIVER_OBJECT = "PelriviaMessenger";
    public static final String RECEIVER_METHOD = "OnMessage";

    public static void send(int listenerId, int event) {
        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT, RECEIVER_METHOD, listenerId + "," + event);
    }

    /**
     * Data is appended as it is, so "7,0" with "net::ERR" becomes "7,0,net::ERR".
     */
    public static void send(int listenerId, int event, String data) {
        UnityPlayer.UnitySendMessage(RECEIVER_OBJECT, RECEIVER_METHOD, listenerId + "," + event + "," + data);
    }
}
