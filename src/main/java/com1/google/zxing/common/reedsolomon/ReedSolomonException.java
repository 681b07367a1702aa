/*
 * Final checked exception whose only state is the message passed to its constructor.
 */
package com1.google.zxing.common.reedsolomon;

public final class ReedSolomonException extends Exception {
    public ReedSolomonException(String message) {
        super(message);
    }
}
