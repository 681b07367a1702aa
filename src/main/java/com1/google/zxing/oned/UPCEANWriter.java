/*
 * Sets the default margin of UPC/EAN writers to the element count of
 * UPCEANReader.START_END_PATTERN.
 */
package com1.google.zxing.oned;

public abstract class UPCEANWriter extends OneDimensionalCodeWriter {
    @Override
    public int getDefaultMargin() {
        return UPCEANReader.START_END_PATTERN.length;
    }
}
