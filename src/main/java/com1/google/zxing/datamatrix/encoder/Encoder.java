/*
 * Contract for an encoding step that works on a shared EncoderContext and reports its mode number.
 */
package com1.google.zxing.datamatrix.encoder;

interface Encoder {
    void encode(EncoderContext encoderContext);

    int getEncodingMode();
}
