package com.pelvirel.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MEKUtilTest {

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
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("a", "b", "c", "done"), log);
        // a running queue takes no task from outside its callbacks
        assertEquals(false, queue.addTask(new NamedTask("x", log)));
    }

    @Test
    public void urlQueryEncodesValuesAndIsNullWhenEmptyIfAsked() {
        MEKProperties properties = new MEKProperties();
        assertNull(properties.getUrlQuery(true));
        assertEquals("", properties.getUrlQuery(false));
        properties.putNonNull("q", "a b&c");
        properties.putNonNull("skip", null);
        assertEquals("q=a+b%26c", properties.getUrlQuery(true));
    }

    @Test
    public void logBufferKeepsOnlyTheNewestLinesOnceFull() {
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
