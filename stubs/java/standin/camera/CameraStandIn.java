/*
 * Stand-in for the phone's camera, written for this project: Robolectric delivers no camera
 * frames, so this hands the luminance (the Y plane) of an image to the QR scanner as camera
 * frames would.
 */
package standin.camera;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import cz.selteza.turris.scanner.CameraQRScanner;

/**
 * A camera in front of a scene. Once installed, every resumed activity that shows a
 * {@link CameraQRScanner} gets a frame of the scene every {@link #FRAME_PERIOD_MS} ms until it
 * pauses. A frame is {@link #FRAME_WIDTH} x {@link #FRAME_HEIGHT} luminance bytes, white, with the
 * scene's image in its middle.
 */
public class CameraStandIn implements Application.ActivityLifecycleCallbacks {

    private static final int FRAME_WIDTH = 1280;

    private static final int FRAME_HEIGHT = 720;

    private static final long FRAME_PERIOD_MS = 100;

    /**
     * Side of the QR codes that {@link #showQrCode(String)} draws, in pixels.
     */
    private static final int QR_CODE_SIZE = 400;

    /**
     * The frame the camera sees now, or null for none.
     */
    private static volatile byte[] frame;

    /**
     * The one camera there is, or null before {@link #install(Application)}.
     */
    private static CameraStandIn installed;

    private final Application application;

    private Thread frameThread;

    private CameraStandIn(Application application) {
        this.application = application;
    }

    /**
     * Makes the application's activities see the camera. A camera installed before, for another
     * application instance, stops.
     */
    public static synchronized void install(Application application) {
        if (installed != null) {
            installed.application.unregisterActivityLifecycleCallbacks(installed);
            installed.stopFrames();
        }
        installed = new CameraStandIn(application);
        application.registerActivityLifecycleCallbacks(installed);
    }

    /**
     * Puts an image in front of the camera.
     *
     * @param image what the camera sees from now on, or null for nothing (no frames)
     */
    public static void show(Bitmap image) {
        if (image == null) {
            frame = null;
            return;
        }
        final byte[] luminance = new byte[FRAME_WIDTH * FRAME_HEIGHT];
        Arrays.fill(luminance, (byte) 255);
        final int left = (FRAME_WIDTH - image.getWidth()) / 2;
        final int top = (FRAME_HEIGHT - image.getHeight()) / 2;
        for (int y = Math.max(0, top); y < Math.min(FRAME_HEIGHT, top + image.getHeight()); y++) {
            for (int x = Math.max(0, left); x < Math.min(FRAME_WIDTH, left + image.getWidth()); x++) {
                final int pixel = image.getPixel(x - left, y - top);
                // luminance as cameras compute it (BT.601)
                luminance[y * FRAME_WIDTH + x] = (byte) ((299 * Color.red(pixel) + 587 * Color.green(pixel)
                        + 114 * Color.blue(pixel)) / 1000);
            }
        }
        frame = luminance;
    }

    /**
     * Puts a screen showing the QR code of the text in front of the camera.
     */
    public static void showQrCode(String text) {
        try {
            final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_CODE_SIZE, QR_CODE_SIZE);
            final int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            show(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888));
        } catch (WriterException e) {
            throw new IllegalArgumentException("Text does not fit a QR code", e);
        }
    }

    private static CameraQRScanner findScanner(View view) {
        if (view instanceof CameraQRScanner) {
            return (CameraQRScanner) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final CameraQRScanner scanner = findScanner(group.getChildAt(i));
                if (scanner != null) {
                    return scanner;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        stopFrames();
        final CameraQRScanner scanner = findScanner(activity.getWindow().getDecorView());
        if (scanner == null) {
            return;
        }
        frameThread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    final byte[] current = frame;
                    if (current != null) {
                        // A real preview frame in the default NV21 format is width times height
                        // times 3/2 bytes, with the colour data after the luminance; these frames
                        // hold the luminance alone.
                        scanner.newCameraData(current, FRAME_WIDTH, FRAME_HEIGHT);
                    }
                    Thread.sleep(FRAME_PERIOD_MS);
                }
            } catch (InterruptedException e) {
                // the activity paused: the camera stops
            }
        }, "CameraStandIn");
        frameThread.setDaemon(true);
        frameThread.start();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        stopFrames();
    }

    private synchronized void stopFrames() {
        if (frameThread != null) {
            frameThread.interrupt();
            frameThread = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
