/*
 * Reader contract that returns every result found in one bitmap. An overload also takes decode
 * hints, and both may throw NotFoundException.
 */
package com1.google.zxing.multi;

import com1.google.zxing.BinaryBitmap;
import com1.google.zxing.DecodeHintType;
import com1.google.zxing.NotFoundException;
import com1.google.zxing.Result;

import java.util.Map;

public interface MultipleBarcodeReader {
    Result[] decodeMultiple(BinaryBitmap binaryBitmap) throws NotFoundException;

    Result[] decodeMultiple(BinaryBitmap binaryBitmap, Map<DecodeHintType, ?> hints) throws NotFoundException;
}
