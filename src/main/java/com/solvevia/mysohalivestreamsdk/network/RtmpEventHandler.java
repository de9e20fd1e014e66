package com.solvevia.mysohalivestreamsdk.network;

/**
 * Told when the connection is lost and when a deliberate close has finished.
 */
public interface RtmpEventHandler {
    void onReconnectStream();
    void notifyCloseSuccess();
}
