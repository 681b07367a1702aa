/*
 * Three-way choice of symbol shape: no constraint, square only, or rectangle only.
 */
package com1.google.zxing.datamatrix.encoder;

public enum SymbolShapeHint {
    FORCE_NONE,
    FORCE_SQUARE,
    FORCE_RECTANGLE
}
