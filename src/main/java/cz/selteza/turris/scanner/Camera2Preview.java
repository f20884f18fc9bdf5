/*
 * Drives a camera preview with the camera2 API on a TextureView. Once the texture is available,
 * openCamera picks a back camera and a size. It starts a HandlerThread for every camera callback,
 * creates an ImageReader and opens the device asynchronously. onOpened then creates a capture
 * session that sends a repeating preview to both the texture and the reader. readFrame copies the
 * luminance plane and passes it to the scanner. All of this state is guarded by the object's lock,
 * and a null imageReader or cameraDevice tells late callbacks that closeCamera already ran.
 */
package cz.selteza.turris.scanner;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.Arrays;

import cz.selteza.turris.TurrisLog;

/**
 * Camera preview through the camera2 API. It shows the back camera and hands the luminance of
 * each frame to {@link CameraQRScanner#newCameraData(byte[], int, int)}.
 */
public class Camera2Preview extends TextureView implements TextureView.SurfaceTextureListener {
    /**
     * Frames the image reader may hold at once.
     */
    private static final int MAX_IMAGES = 2;

    /**
     * Gives the context for the view and receives each luminance frame.
     */
    private final CameraQRScanner cameraQRScanner;

    /**
     * Runs the device, session and image callbacks, so frame copying stays off the UI thread.
     */
    private HandlerThread cameraThread;
    private Handler cameraHandler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Null before openCamera and after closeCamera; callbacks check it to learn whether the
     * preview is still wanted.
     */
    private ImageReader imageReader;

    public Camera2Preview(final CameraQRScanner cameraQRScanner) {
        super(cameraQRScanner.getContext());
        this.cameraQRScanner = cameraQRScanner;
        setSurfaceTextureListener(this);
    }

    /**
     * Asks for the camera permission when it is missing; otherwise opens the back camera with the
     * preview size that fits this view best.
     */
    private void openCamera(final int width, final int height) {
        final Context context = getContext();
        if (CameraQRScanner.requestCameraPermissionIfMissing(context)) {
            return;
        }

        final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            final String cameraId = findBackCamera(cameraManager);
            if (cameraId == null) {
                TurrisLog.error(getClass(), "No camera found for QR scanner!");
                return;
            }
            final StreamConfigurationMap configurationMap = cameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Sizes are taken for YUV_420_888, the format the image reader uses, so the chosen
            // size is valid for that stream.
            final android.util.Size[] outputSizes = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);
            final CameraQRScanner.Size[] previewSizes = new CameraQRScanner.Size[outputSizes.length];
            for (int i = 0; i < outputSizes.length; i++) {
                previewSizes[i] = new CameraQRScanner.Size(outputSizes[i].getWidth(), outputSizes[i].getHeight());
            }
            final CameraQRScanner.Size previewSize = CameraQRScanner.getBestPreviewSize(previewSizes, width, height);
            // The texture's width and height are the target; without a size the camera is not
            // opened and no thread is started.
            if (previewSize == null) {
                TurrisLog.error(getClass(), "Camera has no preview size!");
                return;
            }

            cameraThread = new HandlerThread("Camera2Preview");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());

            // The texture buffer is given the same size as the reader, so both targets get frames
            // of the same size.
            getSurfaceTexture().setDefaultBufferSize(previewSize.width, previewSize.height);
            // With MAX_IMAGES at 2 and acquireLatestImage, the reader holds at most two frames and
            // an older one is dropped for a newer one.
            imageReader = ImageReader.newInstance(previewSize.width, previewSize.height, ImageFormat.YUV_420_888, MAX_IMAGES);
            imageReader.setOnImageAvailableListener(this::readFrame, cameraHandler);

            // Opening is asynchronous; the device arrives in onOpened on the camera thread,
            // possibly after closeCamera has already run.
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull final CameraDevice camera) {
                    synchronized (Camera2Preview.this) {
                        if (imageReader == null) {
                            // closed while the camera was opening
                            camera.close();
                            return;
                        }
                        cameraDevice = camera;
                        startPreview();
                    }
                }

                @Override
                public void onDisconnected(@NonNull final CameraDevice camera) {
                    // A disconnected device is released together with the session, reader and
                    // thread.
                    closeCamera();
                }

                @Override
                public void onError(@NonNull final CameraDevice camera, final int error) {
                    TurrisLog.error(Camera2Preview.class, "Camera error: " + error);
                    closeCamera();
                }
            }, cameraHandler);
        } catch (final CameraAccessException | SecurityException e) {
            TurrisLog.error(getClass(), "Cannot open camera!", e);
            closeCamera();
        }
    }

    /**
     * Returns the first camera reported as back-facing in the order of getCameraIdList; example:
     * for ids A front-facing and B back-facing it returns B.
     */
    private static String findBackCamera(final CameraManager cameraManager) throws CameraAccessException {
        final String[] cameraIds = cameraManager.getCameraIdList();
        for (final String cameraId : cameraIds) {
            final Integer facing = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
            // LENS_FACING can be null, which is checked before unboxing to avoid a
            // NullPointerException.
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                return cameraId;
            }
        }
        // no back camera, so any camera will do
        return cameraIds.length > 0 ? cameraIds[0] : null;
    }

    /**
     * Sends frames both to this view and to the image reader, repeatedly.
     */
    private void startPreview() {
        try {
            // Both surfaces must be passed when the session is created, since a capture request
            // may target only surfaces the session was set up with.
            final Surface previewSurface = new Surface(getSurfaceTexture());
            final Surface frameSurface = imageReader.getSurface();
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, frameSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull final CameraCaptureSession session) {
                            synchronized (Camera2Preview.this) {
                                // cameraDevice becomes null in closeCamera, so a session
                                // configured after closing is closed instead of kept.
                                if (cameraDevice == null) {
                                    // closed meanwhile
                                    session.close();
                                    return;
                                }
                                captureSession = session;
                                try {
                                    final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    request.addTarget(previewSurface);
                                    request.addTarget(frameSurface);
                                    // Requests continuous autofocus on the same request that feeds
                                    // the reader.
                                    request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                    // A repeating request keeps frames flowing to both targets
                                    // until the session is closed.
                                    session.setRepeatingRequest(request.build(), null, cameraHandler);
                                } catch (final CameraAccessException | IllegalStateException e) {
                                    TurrisLog.error(Camera2Preview.class, "Cannot start camera preview!", e);
                                }
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull final CameraCaptureSession session) {
                            TurrisLog.error(Camera2Preview.class, "Camera preview configuration failed!");
                        }
                    }, cameraHandler);
        } catch (final CameraAccessException | IllegalStateException e) {
            TurrisLog.error(getClass(), "Cannot start camera preview!", e);
        }
    }

    /**
     * Copies the frame's Y plane row by row, since its rows may be padded.
     */
    private synchronized void readFrame(final ImageReader reader) {
        if (imageReader == null) {
            // closed meanwhile
            return;
        }
        // acquireLatestImage discards the older queued frames, so the scanner gets the newest
        // frame and the queue does not back up.
        final Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        if (!cameraQRScanner.acceptsFrames()) {
            // no copy for a frame the scanner would drop
            image.close();
            return;
        }
        try {
            final int width = image.getWidth();
            final int height = image.getHeight();
            final Image.Plane luminancePlane = image.getPlanes()[0];
            final ByteBuffer buffer = luminancePlane.getBuffer();
            // The row stride can exceed the width; example: width 640 and stride 704 put row 2 at
            // buffer offset 1408 and array offset 1280, skipping 64 padding bytes per row.
            final int rowStride = luminancePlane.getRowStride();
            // The copy is packed at width bytes per row, so its layout matches NV21 luminance from
            // the old API.
            final byte[] luminance = new byte[width * height];
            for (int row = 0; row < height; row++) {
                buffer.position(row * rowStride);
                buffer.get(luminance, row * width, width);
            }
            cameraQRScanner.newCameraData(luminance, width, height);
        } finally {
            // Images must be closed, or after MAX_IMAGES unclosed frames the reader stops
            // delivering.
            image.close();
        }
    }

    private synchronized void closeCamera() {
        // Resources are released in order, session, then device, then reader, then thread, and
        // each is set to null so that a repeated call does nothing.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (cameraThread != null) {
            // quitSafely lets the thread process messages that are already due before it stops.
            cameraThread.quitSafely();
            cameraThread = null;
            cameraHandler = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        // The texture's size, passed here, is the target for choosing the preview size.
        openCamera(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        closeCamera();
        // Returning true leaves releasing the SurfaceTexture to the view, since nothing draws into
        // it after the camera is closed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
    }
}
