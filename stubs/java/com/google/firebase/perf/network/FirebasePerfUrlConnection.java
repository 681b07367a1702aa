/*
 * Stand-in for Firebase Performance's URL connection instrumentation (not served): it measures
 * nothing and returns the connection that it is given.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
