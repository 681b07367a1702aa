package com.teltarix.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the library's background work on a shared pool.
 */
public final class ThreadPoolManager {

    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private ThreadPoolManager() {}

    public static void run(Runnable runnable) {
        pool.execute(runnable);
    }
}
