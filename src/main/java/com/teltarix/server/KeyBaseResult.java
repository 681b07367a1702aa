package com.teltarix.server;

import com.teltarix.KGResult;

import java.util.List;
import java.util.Map;

/**
 * A server reply: the result code and message, with the reply's headers and content.
 */
public class KeyBaseResult<T> extends KGResult<T> {

    private final Map<String, List<String>> headers;
    private final T content;

    private KeyBaseResult(int code, String message, Map<String, List<String>> headers, T content) {
        super(code, message);
        this.headers = headers;
        this.content = content;
    }

    public static <T> KeyBaseResult<T> getResult(int code) {
        return new KeyBaseResult<>(code, null, null, null);
    }

    public static <T> KeyBaseResult<T> getResult(int code, String message) {
        return new KeyBaseResult<>(code, message, null, null);
    }

    public static <T> KeyBaseResult<T> getResult(int code, String message, Map<String, List<String>> headers, T content) {
        return new KeyBaseResult<>(code, message, headers, content);
    }

    public static <T> KeyBaseResult<T> getSuccessResult(Map<String, List<String>> headers, T content) {
        return new KeyBaseResult<>(SUCCESS, null, headers, content);
    }

    public T getContent() {
        return content;
    }
}
