/*
 * Hooks for each tag reading pass, a session's end, and its failure.
 */
package com.garrizo.lock.shared.nfc.example.java;

public interface NFCCallbacks {
    Boolean onLoop(DeviceManagerWrapper deviceManagerWrapper,Long id,Boolean isNew,Integer rssi);

    void onFinished();

    void onLost();
}
