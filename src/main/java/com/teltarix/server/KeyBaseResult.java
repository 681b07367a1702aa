package com.teltarix.server;

import com.teltarix.KGResult;

import java.util.List;
import java.util.Map;

/**
 * A server reply: the result code and message, with the reply's content. The factories take the
 * reply's headers too, as the HTTP service hands them; nothing reads them.
 */
public class KeyBaseResult<T> extends KGResult<T> {

    private final T content;

    private KeyBaseResult(int code, String message, T content) {
        super(code, message);
        this.content = content;
    }

    public static <T> KeyBaseResult<T> getResult(int code) {
        return new KeyBaseResult<>(code, null, null);
    }

    public static <T> KeyBaseResult<T> getResult(int code, String message) {
        return new KeyBaseResult<>(code, message, null);
    }

    public static <T> KeyBaseResult<T> getResult(int code, String message, Map<String, List<String>> headers, T content) {
        return new KeyBaseResult<>(code, message, content);
    }

    public static <T> KeyBaseResult<T> getSuccessResult(Map<String, List<String>> headers, T content) {
        return new KeyBaseResult<>(SUCCESS, null, content);
    }

    public T getContent() {
        return content;
    }
}
