/*
 * Small working replacement for the camera capture base of a ZXing Android library (outside code
 * that no registry serves): it shows the camera preview and decodes each preview frame with the
 * real ZXing core's QR reader.
 */
package com1.google.zxing.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com1.google.zxing.BinaryBitmap;
import com1.google.zxing.PlanarYUVLuminanceSource;
import com1.google.zxing.Result;
import com1.google.zxing.common.HybridBinarizer;
import com1.google.zxing.qrcode.QRCodeReader;

public class BaseCaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final int REQUEST_CAMERA_PERMISSION = 0xCA;

    protected boolean hasCameraPermission;
    protected boolean mHideCamera;

    private SurfaceView cameraView_;
    private boolean surfaceReady_;
    private boolean permissionRequested_;
    private Camera camera_;
    private Camera.Size previewSize_;
    private boolean decodingPaused_;
    private final QRCodeReader reader_ = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateInitContent();
    }

    /**
     * Puts the camera view into android.R.id.content; subclasses add their views above it.
     */
    protected void onCreateInitContent() {
        cameraView_ = new SurfaceView(this);
        cameraView_.getHolder().addCallback(this);
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(cameraView_, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Asks for the camera once, unless it is hidden; the answer comes back through a new resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hasCameraPermission = checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (!hasCameraPermission && !permissionRequested_ && !mHideCamera) {
            permissionRequested_ = true;
            requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
        }
        cameraView_.setVisibility(mHideCamera ? View.GONE : View.VISIBLE);
        if (hasCameraPermission && !mHideCamera) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    /**
     * Called on the main thread for each QR code decoded while decoding runs. By default the text
     * is returned as the activity's result.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", rawResult.getText()));
        finish();
    }

    /**
     * The answer to takePicture; null when there is no camera or no picture.
     */
    public void handleTakePicture(Bitmap bitmap) {
    }

    public void pauseDecoding() {
        decodingPaused_ = true;
    }

    public void resumeDecoding() {
        decodingPaused_ = false;
    }

    public boolean isDecodingPaused() {
        return decodingPaused_;
    }

    public void takePicture() {
        if (camera_ == null) {
            handleTakePicture(null);
            return;
        }
        try {
            camera_.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    handleTakePicture(data != null ? BitmapFactory.decodeByteArray(data, 0, data.length) : null);
                    startPreview();
                }
            });
        } catch (RuntimeException e) {
            handleTakePicture(null);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (camera_ == null || decodingPaused_ || isFinishing() || data == null) {
            return;
        }
        Result result;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize_.width, previewSize_.height,
                    0, 0, previewSize_.width, previewSize_.height, false);
            result = reader_.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (Exception e) {
            // no QR code in this frame
            return;
        } finally {
            reader_.reset();
        }
        handleDecode(result, null, 1f);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady_ = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady_ = false;
    }

    /**
     * The preview size is the preferredCameraResolution extra when the camera offers it.
     */
    private void openCamera() {
        if (camera_ != null) {
            return;
        }
        try {
            camera_ = Camera.open();
            Camera.Parameters parameters = camera_.getParameters();
            int[] preferred = getIntent().getIntArrayExtra("preferredCameraResolution");
            if (preferred != null && parameters.getSupportedPreviewSizes() != null) {
                for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                    if (size.width == preferred[0] && size.height == preferred[1]) {
                        parameters.setPreviewSize(size.width, size.height);
                        camera_.setParameters(parameters);
                    }
                }
            }
            previewSize_ = camera_.getParameters().getPreviewSize();
            camera_.setPreviewCallback(this);
            startPreview();
        } catch (RuntimeException e) {
            closeCamera();
        }
    }

    /**
     * The preview needs both the camera and the view's surface, whichever comes last starts it.
     */
    private void startPreview() {
        if (camera_ == null || !surfaceReady_) {
            return;
        }
        try {
            camera_.setPreviewDisplay(cameraView_.getHolder());
            camera_.startPreview();
        } catch (Exception e) {
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera_ != null) {
            camera_.setPreviewCallback(null);
            camera_.stopPreview();
            camera_.release();
            camera_ = null;
        }
    }
}
