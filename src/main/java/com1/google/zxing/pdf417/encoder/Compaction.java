/*
 * Compaction modes to choose from: automatic selection, or forced text, byte or numeric.
 */
package com1.google.zxing.pdf417.encoder;

public enum Compaction {
    AUTO,
    TEXT,
    BYTE,
    NUMERIC
}
