/*
 * Tests several utility classes under Robolectric: task ordering in MEKTaskQueue, cancelling a
 * running MEKTask, the provider LocationHelper picks, URL query building in MEKProperties, and the
 * bounded line store in MEKLogBuffer. The queue and task tests idle the main looper shadow before
 * asserting, so anything the code posted to the main thread has run by then. Each test builds its
 * own objects, and nothing is shared between tests apart from the NamedTask helper type.
 */
package com.pelvirel.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.pelvirel.android.location.LocationHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MEKUtilTest {

    /**
     * Each NamedTask appends its name to a shared list when it runs, so the list order is the
     * order in which the queue executed its tasks.
     */
    static class NamedTask extends MEKTask {
        final String name;
        final List<String> log;

        NamedTask(String name, List<String> log) {
            super(0, MODE.POSTCALLBACK);
            this.name = name;
            this.log = log;
        }

        @Override
        protected void executeTask() {
            log.add(name);
        }
    }

    @Test
    public void taskQueueRunsTaskAddedAfterCurrentBeforeTheRest() {
        final List<String> log = new ArrayList<>();
        final MEKTaskQueue queue = new MEKTaskQueue();
        queue.addTask(new NamedTask("a", log));
        queue.addTask(new NamedTask("c", log));
        // "b" is added from the finish callback of "a", after "c" was already queued, yet the
        // expected log is a, b, c, done: the task added after the current one goes ahead of the
        // tasks still waiting.
        MEKTaskQueue.MEKTaskQueueCallback callback = new MEKTaskQueue.MEKTaskQueueCallback() {
            public void onMEKTaskQueuePreExecute(MEKTaskQueue q) { }
            public void onMEKTaskQueuePreExecuteTask(MEKTaskQueue q, MEKTask t) { }
            public void onMEKTaskQueueFinishedTask(MEKTaskQueue q, MEKTask t) {
                if (((NamedTask) t).name.equals("a")) {
                    q.addTaskAfterCurrent(new NamedTask("b", log));
                }
            }
            public void onMEKTaskQueueFinished(MEKTaskQueue q) {
                log.add("done");
            }
        };
        queue.execute(callback);
        // The log is read only after this idle, so that any callbacks the queue posted to the main
        // looper have been delivered.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("a", "b", "c", "done"), log);
        // a running queue takes no task from outside its callbacks
        assertEquals(false, queue.addTask(new NamedTask("x", log)));
    }

    @Test
    public void aRunningTaskThatIsCancelledStillFinishes() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        // The task signals that it has started and then waits on a latch that nothing counts down,
        // so only the interrupt from cancel(true) ends it. Swallowing the InterruptedException
        // lets executeTask return normally.
        MEKTask task = new MEKTask() {
            @Override
            protected void executeTask() {
                started.countDown();
                try {
                    new CountDownLatch(1).await();
                } catch (InterruptedException e) {
                }
            }
        };
        final List<MEKTask> finished = new ArrayList<>();
        MEKTask.MEKTaskCallback callback = finished::add;
        task.execute(callback);
        // Waiting for the start signal ensures that cancel reaches a task that is already running,
        // not one that has not begun.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(task.cancel(true));
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled task still reaches the finish callback exactly once, and it also reports
        // itself as cancelled.
        assertEquals(List.of(task), finished);
        assertTrue(task.isCancelled());
    }

    @Test
    public void withCoarseLocationOnlyTheNetworkIsAskedEvenWhenGpsIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Only coarse permission is granted while both the GPS and network providers are on. A
        // BEST_PROVIDER request then registers the listener with the network provider alone, and
        // the GPS listener list stays empty.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationListener listener = location -> { };
        assertTrue(new LocationHelper(app).requestLocation(LocationHelper.BEST_PROVIDER, 0, 0, listener, false, 0));
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(List.of(listener), shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));
    }

    @Test
    public void urlQueryEncodesValuesAndIsNullWhenEmptyIfAsked() {
        MEKProperties properties = new MEKProperties();
        // With nothing stored, passing true gives null and passing false gives an empty string.
        assertNull(properties.getUrlQuery(true));
        assertEquals("", properties.getUrlQuery(false));
        properties.putNonNull("q", "a b&c");
        // A null value passed to putNonNull is not stored, so the query holds only "q". In the
        // stored value the space becomes "+" and "&" becomes "%26".
        properties.putNonNull("skip", null);
        assertEquals("q=a+b%26c", properties.getUrlQuery(true));
    }

    @Test
    public void logBufferKeepsOnlyTheNewestLinesOnceFull() {
        // The buffer holds 3 lines and m0 to m4 are written. It keeps m2 to m4, and indices stay
        // counted from the first line ever written, so the first index is 2. Index 1 has been
        // dropped and index 5 has not been written yet, so both return null.
        MEKLogBuffer buffer = new MEKLogBuffer(3);
        for (int i = 0; i < 5; i++) {
            buffer.logListenerPrintln(android.util.Log.INFO, "T", "m" + i);
        }
        assertEquals(3, buffer.getLength());
        assertEquals(2, buffer.getFirstIndex());
        assertNull(buffer.getMessage(1));
        assertEquals("m2", buffer.getMessage(2));
        assertEquals("m4", buffer.getMessage(4));
        assertNull(buffer.getMessage(5));
    }
}
