/*
 * Exposes the inherited BaseCaptureActivity capture screen unchanged, adding no behavior of its
 * own.
 */
package com.pelvirel.android.qrcode;

import com1.google.zxing.android.BaseCaptureActivity;

public class QRCodeCaptureActivity extends BaseCaptureActivity
{
}
