/*
 * Base for decoded pieces, holding a position index that is fixed at construction and readable by
 * subclasses.
 */
package com1.google.zxing.oned.rss.expanded.decoders;

abstract class DecodedObject {
    private final int newPosition;

    DecodedObject(int newPosition) {
        this.newPosition = newPosition;
    }

    final int getNewPosition() {
        return this.newPosition;
    }
}
