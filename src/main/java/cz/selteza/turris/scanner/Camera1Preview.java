/*
 * Drives a camera preview with the deprecated Camera API on a SurfaceView. The holder callbacks
 * tie the camera to the surface: creating the surface opens the camera and starts the preview, and
 * destroying it stops and releases the camera. Every preview frame is passed to the scanner along
 * with the preview size actually in use.
 */
package cz.selteza.turris.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

import cz.selteza.turris.TurrisLog;

/**
 * Camera preview through the old camera API, used before Lollipop. It shows the back camera and
 * hands each frame to {@link CameraQRScanner#newCameraData(byte[], int, int)}; the frames are NV21,
 * whose first width * height bytes are the luminance.
 */
@SuppressWarnings("deprecation")
public class Camera1Preview extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * The back camera's sensor is turned by this against a portrait screen.
     */
    private static final int DISPLAY_ORIENTATION = 90;

    /**
     * Gives the context for the view and receives every frame.
     */
    private final CameraQRScanner cameraQRScanner;

    private Camera camera;
    private Camera.Size previewSize;

    /**
     * Registering the holder callback is what later opens and closes the camera.
     */
    public Camera1Preview(final CameraQRScanner cameraQRScanner) {
        super(cameraQRScanner.getContext());
        this.cameraQRScanner = cameraQRScanner;
        getHolder().addCallback(this);
    }

    /**
     * Asks for the camera permission when it is missing; otherwise opens the back camera with the
     * preview size that fits this view best and starts the preview.
     */
    private void openCamera(final SurfaceHolder holder) {
        final Context context = getContext();
        // When the permission is missing the method ends here, so no camera is opened.
        if (CameraQRScanner.requestCameraPermissionIfMissing(context)) {
            return;
        }

        try {
            // Camera.open with no id opens the first back-facing camera and returns null when the
            // device has none.
            camera = Camera.open();
            if (camera == null) {
                TurrisLog.error(getClass(), "No back camera found for QR scanner!");
                return;
            }
            final Camera.Parameters parameters = camera.getParameters();
            final List<Camera.Size> supportedSizes = parameters.getSupportedPreviewSizes();
            final CameraQRScanner.Size[] previewSizes = new CameraQRScanner.Size[supportedSizes.size()];
            for (int i = 0; i < previewSizes.length; i++) {
                previewSizes[i] = new CameraQRScanner.Size(supportedSizes.get(i).width, supportedSizes.get(i).height);
            }
            // The view's current width and height are the target; a null result leaves the
            // camera's default preview size.
            final CameraQRScanner.Size bestSize = CameraQRScanner.getBestPreviewSize(previewSizes, getWidth(), getHeight());
            if (bestSize != null) {
                parameters.setPreviewSize(bestSize.width, bestSize.height);
            }
            // Continuous focus is set only when the camera lists it, because setting an
            // unsupported mode can make setParameters fail.
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(parameters);
            // Read back after setParameters, so the size used for each frame is the one the camera
            // actually applied.
            previewSize = camera.getParameters().getPreviewSize();

            camera.setDisplayOrientation(DISPLAY_ORIENTATION);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (final IOException | RuntimeException e) {
            TurrisLog.error(getClass(), "Cannot open camera!", e);
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a camera that
            // is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // previewSize stays null until openCamera has set the parameters, so frames that come
        // earlier are dropped.
        if (previewSize != null) {
            cameraQRScanner.newCameraData(data, previewSize.width, previewSize.height);
        }
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Stops the preview and releases the camera, so it does not stay open once the surface is
        // gone.
        closeCamera();
    }
}
