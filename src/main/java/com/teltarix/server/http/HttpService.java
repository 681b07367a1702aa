package com.teltarix.server.http;

/**
 * Base of the library's HTTP services.
 */
public abstract class HttpService {

    // Connect and read timeout, and how long a caller waits for a request.
    protected static final int timeoutMillis = 30000;
}
