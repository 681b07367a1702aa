/*
 * Stand-in for the Xsolla SDK's object registry (a billing service, not rebuilt): results are kept
 * here under an id that travels in an intent.
 */
package com.xsolla.android.sdk;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class XsollaObject {

    private static final ConcurrentHashMap<Long, Object> objects_ = new ConcurrentHashMap<>();
    private static final AtomicLong nextId_ = new AtomicLong(1);

    static long register(Object object) {
        long id = nextId_.getAndIncrement();
        objects_.put(id, object);
        return id;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getRegisteredObject(long id) {
        return (T) objects_.get(id);
    }
}
