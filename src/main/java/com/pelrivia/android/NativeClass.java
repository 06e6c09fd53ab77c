package com.pelrivia.android;

/**
 * A class the game creates with a listener id; the id addresses the messages it sends back.
 */
public class NativeClass {
    private final int listenerId;

    public NativeClass(int id) { this.listenerId = id; }

    public int getListenerId() { return listenerId; }
}
