/*
 * Runs submitted tasks on a shared, fixed pool of two background threads.
 */
package com.garrizo.lock.shared.nfc.example.java;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Dispatchers {
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    public static void io(Runnable task) {
        IO.execute(task);
    }
}
