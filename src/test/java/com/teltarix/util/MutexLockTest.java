/*
 * Checks MutexLock as a handoff between threads: an unlock that happens before lock is not lost,
 * and lock with a timeout returns even when nothing unlocks.
 */
package com.teltarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MutexLockTest {

    @Test
    public void unlockBeforeLockFromAnotherThreadLetsLockPass() throws Exception {
        MutexLock<String> lock = MutexLock.createLock();
        Thread thread = new Thread(() -> {
            lock.setContent("done");
            lock.unlock();
        });
        thread.start();
        // join makes sure setContent and unlock have finished before lock is called, so this test
        // always covers the unlock-first order.
        thread.join();
        lock.lock();
        assertEquals("done", lock.getContent());
    }

    @Test
    public void lockWithTimeoutReturnsWithoutUnlock() throws Exception {
        MutexLock<String> lock = MutexLock.createLock();
        long start = System.nanoTime();
        lock.lock(100);
        // 100 ms is 100,000,000 ns.
        assertTrue(System.nanoTime() - start >= 100_000_000L);
        assertNull(lock.getContent());
    }
}
