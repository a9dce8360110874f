/*
 * Sends NfcA tags found while the activity is in the foreground to a background reading session.
 * The activity must call onResume and onPause from its own lifecycle methods to switch foreground
 * dispatch on and off, and must pass tag intents to onNewIntent. Each session connects to the tag
 * and initialises the device wrapper. It then fetches info and signal strength in a loop and hands
 * them to onLoop, until onLoop returns false or a step fails. The volatile processing flag drops
 * new tags while a session runs and is cleared only after a two-second pause and onFinished.
 */
package com.garrizo.lock.shared.nfc.example.java;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import com.garrizo.lock.shared.nfc.Result;

import java.util.Objects;

public class NFCHelper {
    @NonNull
    private final ComponentActivity activity;
    @NonNull
    private final NFCCallbacks callback;
    private final NfcAdapter nfcAdapter;
    private final PendingIntent pendingIntent;
    private final IntentFilter[] intentFilters = new IntentFilter[0];
    /**
     * Only tags that expose NfcA are matched by foreground dispatch.
     */
    private final String[][] techLists = new String[][]{new String[]{NfcA.class.getName()}};
    private volatile boolean processing = false;
    public NFCHelper(@NonNull ComponentActivity activity, @NonNull NFCCallbacks callback) {
        this.activity = activity;
        this.callback = callback;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        // SINGLE_TOP delivers the dispatched tag through onNewIntent on the running activity
        // instead of starting a new instance.
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The intent must be mutable so the system can add the tag extras to it.
        pendingIntent = PendingIntent.getActivity(
                activity, 0, intent, PendingIntent.FLAG_MUTABLE);
    }
    public void onResume() {
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, intentFilters, techLists);
        }
    }
    public void onPause() {
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }
    public void onNewIntent(Intent intent) {
        // Tags found while a session runs are dropped, not queued.
        if (processing) {
            return;
        }
        if (intent != null && (Objects.equals(intent.getAction(), NfcAdapter.ACTION_NDEF_DISCOVERED) || Objects.equals(intent.getAction(), NfcAdapter.ACTION_TECH_DISCOVERED) || Objects.equals(intent.getAction(), NfcAdapter.ACTION_TAG_DISCOVERED))) {
            processing = true;
            Dispatchers.io(() -> {
                try {
                    Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                    if (tag != null) {
                        NfcA nfcA = NfcA.get(tag);
                        // The connection is closed when the session ends, however it ends.
                        if (nfcA != null) try (nfcA) {
                            nfcA.connect();
                            // Each exchange with the tag may wait up to 1000 ms before it fails.
                            nfcA.setTimeout(1000);
                            process(nfcA);
                        }
                    }
                } catch (Exception err) {
                    // Any exception from connecting or reading is reported as lost, and onFinished
                    // still runs afterwards.
                    callback.onLost();
                } finally {
                    try {
                        // Processing stays set during this pause, so tags presented within these
                        // two seconds are ignored.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {}
                    callback.onFinished();
                    processing = false;
                }
            });
        }
    }
    /**
     * A failed init or getInfo ends the session without calling onLost, and so does a
     * NullPointerException.
     */
    private void process(NfcA nfcA) {
        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(nfcA);
        try {
            Result res = deviceManagerWrapper.init();
            if (res != Result.OK) {
                return;
            }

            while (true) {
                Result getInfoRes = deviceManagerWrapper.getInfo();
                if (getInfoRes != Result.OK) {
                    return;
                }
                deviceManagerWrapper.getRssi();
                Long id = deviceManagerWrapper.mGetId();
                Boolean isNew = deviceManagerWrapper.mGetIsNew();
                Integer rssi = deviceManagerWrapper.mGetRssi();
                // Returning false stops the loop. Returning null throws on unboxing, and the
                // NullPointerException catch then ends the session.
                if (!callback.onLoop(deviceManagerWrapper, id, isNew, rssi)) {
                    break;
                }
            }
        } catch (NullPointerException ignored) {}
    }
}
