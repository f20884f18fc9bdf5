/*
 * Shows a camera preview in a percent-based layout, marks a target rectangle with four translucent
 * strips, and decodes QR codes with ZXing from the part of each frame under that rectangle. Frames
 * passed to newCameraData are dropped unless acceptsFrames allows them. A successful decode fades
 * in a black Dimmer and hands the text to the registered CameraQRScannerHandler. Reading then
 * stays off until the caller invokes one of the enableQRReading methods, which wait, fade the
 * dimmer out, reset the reader and turn reading back on. The qrReadEnabled flag is written from
 * the calling thread and from background decode and delay threads.
 */
package cz.selteza.turris.scanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.percent.PercentLayoutHelper;
import android.support.percent.PercentRelativeLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import cz.selteza.turris.R;
import cz.selteza.turris.TurrisApplication;
import cz.selteza.turris.TurrisLog;

/**
 * QR scanner using camera to scan codes is implemented here.
 */
public class CameraQRScanner extends PercentRelativeLayout {
    /**
     * Aspect ration tolerance. Use 10% here
     */
    private static final double CAMERA_ASPECT_TOLERANCE = 0.1;

    /**
     * Delays in milliseconds before the dimmer is faded out and reading is turned back on; the
     * fade-out wait is the polling interval used while the dimmer is still visible.
     */
    private static final int INVALID_QR_CODE_DIMMER_DELAY_FAST = 1000;
    private static final int INVALID_QR_CODE_DIMMER_DELAY_IMMEDIATELY = 1;
    private static final int INVALID_QR_CODE_DIMMER_DELAY_SLOW = 3000;
    private static final int INVALID_QR_CODE_DIMMER_FADEOUT_WAIT_TIME = 500;

    //Tags used to add child view into this layout
    private static final String TARGET_DIMMER_BOTTOM_TAG = "targetDimmerBottom";
    /**
     * Tags let prepareCameraDimmerArea find a strip it already added, so attaching again updates
     * the strip instead of adding a duplicate.
     */
    private static final String TARGET_DIMMER_LEFT_TAG = "targetDimmerLeft";
    private static final String TARGET_DIMMER_RIGHT_TAG = "targetDimmerRight";
    private static final String TARGET_DIMMER_TOP_TAG = "targetDimmerTop";

    /**
     * Implement to get QR code string from camera
     */
    @FunctionalInterface
    public interface CameraQRScannerHandler {
        /**
         * Called when QR code is successfully scanned
         *
         * @param scannedQRCode string retrieved from QR code
         */
        void qrCodeScanned(final String scannedQRCode);
    }

    /**
     * Black overlay faded in and out over the camera preview.
     */
    static class Dimmer extends View {
        /**
         * showing stays true from show() until the fade-out ends, and hiding stays true from
         * hide() until the fade-in ends, so repeated calls during an animation do not restart it.
         */
        boolean showing = false;
        boolean hiding = false;

        private final Animation fadeInAnimation;
        private final Animation fadeOutAnimation;

        public Dimmer(final ScannerActivity scannerActivity) {
            super(scannerActivity);

            setBackgroundColor(ContextCompat.getColor(scannerActivity, android.R.color.black));
            setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            fadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
            fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    hiding = false;
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationStart(final Animation animation) {
                    // The screen may turn off while the dimmer covers the preview; keep-screen-on
                    // is set again only when the fade-out ends.
                    scannerActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    setVisibility(View.VISIBLE);
                }
            });
            fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
            fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(final Animation animation) {
                    // GONE here is what ends the visibility polling loop in enableQRReading.
                    setVisibility(View.GONE);
                    scannerActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    showing = false;
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                }

                @Override
                public void onAnimationStart(final Animation animation) {
                }
            });
        }

        private void hide() {
            if (!hiding) {
                hiding = true;
                startAnimation(fadeOutAnimation);
            }
        }

        private void show() {
            if (!showing) {
                showing = true;
                startAnimation(fadeInAnimation);
            }
        }
    }

    /**
     * Helper class used to store supported size of preview.
     */
    static class Size {
        /**
         * A candidate preview size with its dimensions in pixels.
         */
        final int width;
        final int height;

        Size(final int width, final int height) {
            this.width = width;
            this.height = height;
        }
    }

    //EVENTS
    public static class CameraPermissionRequestEvent {
        CameraPermissionRequestEvent() {
        }
    }

    /**
     * Fractions of this layout (0 to 1) that place the target rectangle. They size the four strips
     * and the crop passed to the luminance source.
     */
    private final float targetDimmerLeftPercentage;
    private final float targetDimmerTopPercentage;
    private final float targetDimmerWidthPercentage;
    private final float targetDimmerHeightPercentage;
    /**
     * targetDimmerColor is a color resource id, resolved through ContextCompat.getColor, not a
     * packed color value.
     */
    private final float targetDimmerAlpha;
    private final int targetDimmerColor;

    private Dimmer dimmer;

    private CameraQRScannerHandler codeResultReader;

    private MultiFormatReader qrReader;

    /**
     * Set to false while a frame is being decoded and after a successful scan, and set back to
     * true by a failed decode or by enableQRReading.
     */
    private boolean qrReadEnabled = true;

    /**
     * Stays false until onAttachedToWindow has built the strips, so frames that arrive before that
     * are ignored.
     */
    private boolean dimmerAreaReady = false;

    public CameraQRScanner(final ScannerActivity scannerActivity, final float targetDimmerLeftPercentage,
                           final float targetDimmerTopPercentage, final float targetDimmerWidthPercentage,
                           final float targetDimmerHeightPercentage, final float targetDimmerAlpha,
                           final int targetDimmerColor) {
        super(scannerActivity);

        this.targetDimmerLeftPercentage = targetDimmerLeftPercentage;
        this.targetDimmerTopPercentage = targetDimmerTopPercentage;
        this.targetDimmerWidthPercentage = targetDimmerWidthPercentage;
        this.targetDimmerHeightPercentage = targetDimmerHeightPercentage;
        this.targetDimmerAlpha = targetDimmerAlpha;
        this.targetDimmerColor = targetDimmerColor;

        init(scannerActivity);
    }

    /**
     * Blocks on this object's monitor; wait releases the lock, so the delay does not hold it.
     * After the delay it asks the dimmer to fade out and then polls every 500 ms until the dimmer
     * is no longer VISIBLE. The finally block resets the reader and turns reading back on even
     * when the wait is interrupted.
     */
    private void enableQRReading(final int delay) {
        new Thread(() -> {
            synchronized (CameraQRScanner.this) {
                try {
                    CameraQRScanner.this.wait(delay);
                    hideDimmer();
                    while (dimmer.getVisibility() == View.VISIBLE) {
                        CameraQRScanner.this.wait(INVALID_QR_CODE_DIMMER_FADEOUT_WAIT_TIME);
                    }
                } catch (final InterruptedException e) {
                    TurrisLog.error(getClass(), "Cannot wait after QR code decode!", e);
                    // When interrupted, the dimmer is set to GONE directly instead of waiting for
                    // the fade-out.
                    dimmer.setVisibility(View.GONE);
                } finally {
                    qrReader.reset();
                    qrReadEnabled = true;
                }
            }
        }).start();
    }

    /**
     * Asks for the camera permission, through a CameraPermissionRequestEvent, when it is missing.
     *
     * @return true if the permission is missing
     */
    static boolean requestCameraPermissionIfMissing(final Context context) {
        // The return value tells the caller whether it must wait for the permission result before
        // starting the camera.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ((TurrisApplication) context.getApplicationContext()).getEventBus().post(new CameraPermissionRequestEvent());
        return true;
    }

    /**
     * Gets best size for camera preview from supported preview sizes. Omits preview sizes that do not match aspect ratio by more
     * than CAMERA_ASPECT_TOLERANCE. If not is such preview found picks one with match diff.
     *
     * @param previewSizes list of supported camera preview sizes.
     * @param width        of camera preview that needs to be matched
     * @param height       of camera preview that needs to be matched
     * @return best matching size, or null if previewSizes is null or empty array
     */
    public static Size getBestPreviewSize(final Size[] previewSizes, final int width, final int height) {
        if (previewSizes == null) return null;
        // The target is height divided by width, while each candidate is width divided by height.
        // For example, a 1080 x 1920 view gives 1920/1080 ≈ 1.78, and a 1920 x 1080 size gives the
        // same 1.78 and passes.
        final double targetRatio = (double) height / width;

        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        //try to find the best preview size
        for (final Size currentSize : previewSizes) {
            final double currentRatio = (double) currentSize.width / currentSize.height;
            if (Math.abs(currentRatio - targetRatio) > CAMERA_ASPECT_TOLERANCE) {
                //Ignore previews with too 'big' difference in aspect ratio
                continue;
            }
            // Among sizes within 0.1 of the target ratio, the one whose height is closest to the
            // requested height wins. On a tie the first one found is kept.
            if (Math.abs(currentSize.height - height) < minDiff) {
                optimalSize = currentSize;
                minDiff = Math.abs(currentSize.height - height);
            }
        }

        //no preview with correct aspect ration. Try to get best size without aspect ratio
        if (optimalSize == null) {
            // Fallback that ignores the ratio. An empty array skips both loops and returns null.
            minDiff = Double.MAX_VALUE;
            for (final Size size : previewSizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - height);
                }
            }
        }
        return optimalSize;
    }

    private void hideDimmer() {
        if (dimmer.getVisibility() == View.VISIBLE) {
            // post runs the animation on the UI thread, because this method is also called from
            // the background thread in enableQRReading.
            dimmer.post(() -> dimmer.hide());
        }
    }

    private void init(final ScannerActivity scannerActivity) {
        qrReader = new MultiFormatReader();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TurrisLog.debug(getClass(), "Using Camera 2 for QR scanner");
            // Camera2Preview is used on Lollipop and later, Camera1Preview on older versions. The
            // dimmer is added after the preview, so it is drawn above it.
            addView(new Camera2Preview(this));
        } else {
            TurrisLog.debug(getClass(), "Using Camera 1 for QR scanner");
            addView(new Camera1Preview(this));
        }

        addView(dimmer = new Dimmer(scannerActivity));
    }

    private void prepareCameraDimmerArea(final String tag, final float relWidth, final float relHeight,
                                         final float relTop, final float relLeft) {
        // The lookup by tag reuses an existing strip. Only the percentages below change on later
        // calls; color and alpha are set only when the strip is first created.
        View dimmerArea = findViewWithTag(tag);
        if (dimmerArea == null) {
            dimmerArea = new View(getContext());
            dimmerArea.setTag(tag);

            dimmerArea.setBackgroundColor(ContextCompat.getColor(getContext(), targetDimmerColor));
            dimmerArea.setAlpha(targetDimmerAlpha);
            dimmerArea.setLayoutParams(new LayoutParams(getContext(), null));

            addView(dimmerArea);
        }
        LayoutParams layoutParams = (LayoutParams) dimmerArea.getLayoutParams();
        PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = layoutParams.getPercentLayoutInfo();

        // Each value is a fraction of this layout's size, which the percent layout applies when it
        // next lays out its children.
        percentLayoutInfo.widthPercent = relWidth;
        percentLayoutInfo.heightPercent = relHeight;
        percentLayoutInfo.topMarginPercent = relTop;
        percentLayoutInfo.leftMarginPercent = relLeft;
    }

    private void showDimmer() {
        if (dimmer.getVisibility() != View.VISIBLE) {
            dimmer.post(() -> dimmer.show());
        }
    }

    /**
     * Enable QR reading after {@link #INVALID_QR_CODE_DIMMER_DELAY_FAST} milliseconds.
     */
    public void enableQRReadingFast() {
        enableQRReading(INVALID_QR_CODE_DIMMER_DELAY_FAST);
    }

    /**
     * Enable QR reading after {@link #INVALID_QR_CODE_DIMMER_DELAY_IMMEDIATELY} milliseconds.
     */
    public void enableQRReadingImmediately() {
        enableQRReading(INVALID_QR_CODE_DIMMER_DELAY_IMMEDIATELY);
    }

    /**
     * Enable QR reading after {@link #INVALID_QR_CODE_DIMMER_DELAY_SLOW} milliseconds.
     */
    public void enableQRReadingSlow() {
        enableQRReading(INVALID_QR_CODE_DIMMER_DELAY_SLOW);
    }

    public void newCameraData(final byte[] data, final int width, final int height) {
        // The flag is cleared before the thread starts so later frames are skipped.
        if (!acceptsFrames()) {
            return;
        }

        // A successful decode leaves this false. Only enableQRReading turns it back on after that.
        qrReadEnabled = false;

        // A new frame starts the fade-out of any dimmer still showing from an earlier scan.
        hideDimmer();

        if (codeResultReader != null) {
            new Thread(() -> {
                // The crop offsets and sizes come from the target fractions scaled by the frame
                // dimensions. For example, a 640 x 480 frame with top 0.2 gives a first offset of
                // 0.2 × 640 = 128.
                final PlanarYUVLuminanceSource photoLuminanceSource = new PlanarYUVLuminanceSource(data,
                        width, height,
                        (int) (targetDimmerTopPercentage * width),
                        (int) (targetDimmerLeftPercentage * height),
                        (int) (targetDimmerHeightPercentage * width),
                        (int) (targetDimmerWidthPercentage * height),
                        false);
                try {
                    final Result qrResult = qrReader.decode(new BinaryBitmap(new HybridBinarizer(photoLuminanceSource)));
                    // The dimmer is shown before the handler runs. The handler is called on this
                    // background thread, not on the UI thread.
                    showDimmer();
                    codeResultReader.qrCodeScanned(qrResult.getText());
                } catch (final NotFoundException e) {
                    TurrisLog.debug(getClass(), "Cannot decode bitmap!", e);
                    // No code found in this frame, so reading is turned back on at once and the
                    // next frame is tried.
                    qrReadEnabled = true;
                } catch (final Throwable e) {
                    TurrisLog.error(getClass(), "Error while decoding bitmap!", e);
                    qrReadEnabled = true;
                }
            }).start();
        } else
            qrReadEnabled = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Example: left 0.1, top 0.2, width 0.8, height 0.5 give bottom 1 − 0.2 − 0.5 = 0.3 and
        // height 1 − 0.3 − 0.2 = 0.5. This yields a full-width bottom strip 0.3 high at top margin
        // 0.7, a left strip 0.1 × 0.5 at top 0.2, a full-width top strip 0.2 high, and a right
        // strip 0.1 wide at left margin 0.9.
        final float targetLeft = targetDimmerLeftPercentage;
        final float targetTop = targetDimmerTopPercentage;
        final float targetWidth = targetDimmerWidthPercentage;
        final float targetBottom = 1 - targetDimmerTopPercentage - targetDimmerHeightPercentage;
        final float targetHeight = 1 - targetBottom - targetTop;

        prepareCameraDimmerArea(TARGET_DIMMER_BOTTOM_TAG, 1, targetBottom, 1 - targetBottom, 0);
        prepareCameraDimmerArea(TARGET_DIMMER_LEFT_TAG, targetLeft, targetHeight, targetTop, 0);
        prepareCameraDimmerArea(TARGET_DIMMER_TOP_TAG, 1, targetTop, 0, 0);
        prepareCameraDimmerArea(TARGET_DIMMER_RIGHT_TAG, 1 - targetLeft - targetWidth, targetHeight, targetTop, targetLeft + targetWidth);

        // Frames are accepted only after all four strips exist.
        dimmerAreaReady = true;
    }

    /**
     * Frames are dropped until the target strips exist and while a decode or a re-enable delay is
     * pending.
     */
    boolean acceptsFrames() {
        return dimmerAreaReady && qrReadEnabled;
    }

    /**
     * To get scanned QR code, it is necessary to register {@link CameraQRScannerHandler} implementation by calling this method.
     *
     * @param handler implementation of the QR code result handler
     */
    public void setCodeResultReader(final CameraQRScannerHandler handler) {
        // Without a handler, newCameraData turns reading back on immediately and decodes nothing.
        codeResultReader = handler;
    }
}
