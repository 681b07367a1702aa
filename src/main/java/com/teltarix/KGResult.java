package com.teltarix;

/**
 * The outcome of a library call: a code (200 is success) and an optional message.
 */
public class KGResult<T> {

    protected static final int SUCCESS = 200;

    private final int code;
    private final String message;

    protected KGResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static <T> KGResult<T> getResult(int code) {
        return new KGResult<>(code, null);
    }

    public static <T> KGResult<T> getResult(int code, String message) {
        return new KGResult<>(code, message);
    }

    /**
     * Copies the code and message of another result.
     */
    public static <T> KGResult<T> getResult(KGResult<?> result) {
        return new KGResult<>(result.code, result.message);
    }

    public static <T> KGResult<T> getSuccessResult() {
        return new KGResult<>(SUCCESS, null);
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", message=" + message + "}";
    }
}
