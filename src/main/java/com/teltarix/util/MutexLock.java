package com.teltarix.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A one-shot latch with a content: lock() waits until unlock(), which may come first and from
 * any thread.
 */
public class MutexLock<T> {

    private final CountDownLatch latch = new CountDownLatch(1);
    private volatile T content;

    public static <T> MutexLock<T> createLock() {
        return new MutexLock<>();
    }

    public void lock() throws InterruptedException {
        latch.await();
    }

    /**
     * Waits at most ms milliseconds.
     */
    public void lock(long ms) throws InterruptedException {
        latch.await(ms, TimeUnit.MILLISECONDS);
    }

    public void unlock() {
        latch.countDown();
    }

    public void setContent(T content) {
        this.content = content;
    }

    public T getContent() {
        return content;
    }
}
