/*
 * Keeps the most recent log lines in a fixed-size ring of parallel arrays, fed through MEKLog's
 * listener interface. Each line gets an ever-increasing index starting at 0; only the last
 * getSize() indexes stay readable, and lookups translate an index into a ring slot. A weakly held
 * listener is told the new index after each line, and getStringLogcat formats one entry in a
 * logcat-like style.
 */
package com.pelvirel.android.util;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MEKLogBuffer implements MEKLog.MEKLogListener {

    public static interface MEKLogBufferListener {
        void logBufferUpdated(int newIndex);
    }

    /**
     * Shared instance of 256 lines, created on the first getDefault call.
     */
    private static MEKLogBuffer defaultInstance_;

    private static SimpleDateFormat simpleDateFormat_ = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
    private static FieldPosition fieldPosition_ = new FieldPosition(DateFormat.YEAR_FIELD);

    private WeakReference<MEKLogBufferListener> listenerWRef_;

    private int size_;
    private long[] timestampBuf_;
    private int[] priorityBuf_;
    private String[] tagBuf_;
    private String[] msgBuf_;
    /**
     * bufHead_ is the slot of the newest line and lastIndex_ its index; both start at -1 for an
     * empty buffer.
     */
    private int bufHead_;
    private int lastIndex_;

    public static MEKLogBuffer getDefault() {
        if (defaultInstance_ == null) {
            defaultInstance_ = new MEKLogBuffer(256);
        }
        return defaultInstance_;
    }

    public void setListener(MEKLogBufferListener listener) {
        listenerWRef_ = listener != null ? new WeakReference<MEKLogBufferListener>(listener) : null;
    }

    public MEKLogBufferListener getListener(MEKLog.MEKLogListener listener) {
        return listenerWRef_ != null ? listenerWRef_.get() : null;
    }

    public MEKLogBuffer(int size) {
        // A size below 1 is raised to 1 so the ring has at least one slot.
        size_ = Math.max(1, size);
        timestampBuf_ = new long[size_];
        priorityBuf_ = new int[size_];
        tagBuf_ = new String[size_];
        msgBuf_ = new String[size_];
        bufHead_ = -1;
        lastIndex_ = -1;
    }

    @Override
    public void logListenerPrintln(int priority, String tag, String message) {
        // Advancing before writing makes the first line land in slot 0 and wraps back to 0 after
        // the last slot, overwriting the oldest line.
        if (++bufHead_ >= size_) {
            bufHead_ = 0;
        }

        timestampBuf_[bufHead_] = System.currentTimeMillis();
        priorityBuf_[bufHead_] = priority;
        tagBuf_[bufHead_] = tag;
        msgBuf_[bufHead_] = message;

        lastIndex_++;

        if (listenerWRef_ != null) {
            MEKLogBufferListener listener = listenerWRef_.get();
            if (listener != null) {
                listener.logBufferUpdated(lastIndex_);
            }
            else {
                listenerWRef_ = null;
            }
        }
    }

    public int getSize() {
        return size_;
    }

    public int getLength() {
        // After 6 lines in a buffer of 4, the length is min(6, 4) = 4 and getFirstIndex gives 6 -
        // 4 = 2, so indexes 2 through 5 are readable; an empty buffer gives length 0 and first
        // index 0.
        return Math.min(lastIndex_ + 1, size_);
    }

    public int getFirstIndex() {
        return lastIndex_ + 1 - getLength();
    }

    public int getLastIndex() {
        return lastIndex_;
    }

    public boolean isIndexValid(int index) {
        return (getBufLocFromIndex(index) >= 0);
    }

    public int getPriority(int index) {
        int priority = -1;
        int bufLoc = getBufLocFromIndex(index);
        if (bufLoc >= 0) {
            priority = priorityBuf_[bufLoc];
        }
        return priority;
    }

    public String getTag(int index) {
        String tag = null;
        int bufLoc = getBufLocFromIndex(index);
        if (bufLoc >= 0) {
            tag = tagBuf_[bufLoc];
        }
        return tag;
    }

    public String getMessage(int index) {
        String message = null;
        int bufLoc = getBufLocFromIndex(index);
        if (bufLoc >= 0) {
            message = msgBuf_[bufLoc];
        }
        return message;
    }

    public long getTimestamp(int index) {
        long timestamp = -1;
        int bufLoc = getBufLocFromIndex(index);
        if (bufLoc >= 0) {
            timestamp = timestampBuf_[bufLoc];
        }
        return timestamp;
    }

    /**
     * Produces "#", the index, the formatted time, the priority letter, "/", the tag, ": " and the
     * message, or null for an index not held.
     */
    public String getStringLogcat(int index) {
        String string = null;
        int bufLoc = getBufLocFromIndex(index);
        if (bufLoc >= 0) {
            string = "#" + index
                    + ' ' + simpleDateFormat_.format(new Date(timestampBuf_[bufLoc]))
                    + ' ' + getCharacterForPriority(priorityBuf_[bufLoc])
                    + '/' + tagBuf_[bufLoc]
                    + ": " + msgBuf_[bufLoc];
        }
        return string;
    }

    /**
     * Counts back from the newest line: with size 4, lastIndex_ 5 and bufHead_ 1, index 3 has
     * offset 2, so slot 1 - 2 = -1 wraps to 3. A negative offset or one reaching the size means
     * the index is newer than any line or already overwritten, and gives -1.
     */
    private int getBufLocFromIndex(int index) {
        int bufLoc = -1;
        int offset = lastIndex_ - index;
        if (offset >= 0 && offset < size_) {
            bufLoc = bufHead_ - offset;
            if (bufLoc < 0) {
                bufLoc += size_;
            }
        }
        return bufLoc;
    }

    public static char getCharacterForPriority(int priority) {
        switch (priority) {
            case Log.VERBOSE:
                return 'V';
            case Log.DEBUG:
                return 'D';
            case Log.INFO:
                return 'I';
            case Log.WARN:
                return 'W';
            case Log.ERROR:
                return 'E';
            case Log.ASSERT:
                return 'A';
            default:
                return ' ';
        }
    }
}
