/*
 * Scans a router's access token from a QR code and registers that router. The CameraQRScanner view
 * decodes codes and hands each text to readToken on the UI thread. A valid token becomes a new
 * active RouterProfile, and MainActivity then replaces the whole task. Invalid text shows an error
 * snackbar and lets the scanner read again. Camera permission runs through the event bus: the
 * scanner posts a request event, this activity is subscribed only between onStart and onStop, and
 * on a grant it builds a fresh scanner.
 */
package cz.selteza.turris.scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import cz.selteza.turris.R;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.main.MainActivity;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

/**
 * Scans the QR code of a router's access token and registers the router from it.
 */
public class ScannerActivity extends AbstractTurrisActivity {
    /**
     * onRequestPermissionsResult acts only on this code and ignores results of any other request.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 1;

    /**
     * The target area, as fractions of the screen, and the look of the dimmed rest.
     */
    private static final float TARGET_LEFT_PERCENTAGE = 0.15f;
    /**
     * The target is centred: left 0.15 plus width 0.7 ends at 0.85, leaving 0.15 on the right, and
     * top 0.3 plus height 0.4 ends at 0.7, leaving 0.3 below.
     */
    private static final float TARGET_TOP_PERCENTAGE = 0.3f;
    private static final float TARGET_WIDTH_PERCENTAGE = 0.7f;
    private static final float TARGET_HEIGHT_PERCENTAGE = 0.4f;
    private static final float TARGET_DIMMER_ALPHA = 0.6f;

    /**
     * Keys of the token's JSON object. Certificates and the PKCS#8 key are base64 of DER.
     */
    private static final String TOKEN_HOST_NAME = "hostname";
    private static final String TOKEN_BOARD_NAME = "board";
    /**
     * A missing key makes getString throw JSONException, which readToken treats as a non-token
     * text.
     */
    private static final String TOKEN_SERVER_CERTIFICATE = "ca";
    private static final String TOKEN_CLIENT_CERTIFICATE = "cert";
    private static final String TOKEN_CLIENT_KEY = "key";

    /**
     * Replaced on every showScanner call; the error snackbars are anchored to whichever scanner is
     * current.
     */
    private CameraQRScanner scanner;

    /**
     * Shows a new scanner, whose preview opens the camera.
     */
    private void showScanner() {
        // Each call builds a new view, and setContentView below replaces the previous scanner.
        scanner = new CameraQRScanner(this, TARGET_LEFT_PERCENTAGE, TARGET_TOP_PERCENTAGE,
                TARGET_WIDTH_PERCENTAGE, TARGET_HEIGHT_PERCENTAGE, TARGET_DIMMER_ALPHA,
                R.color.scanner_target_dimmer_color);
        // The reader may be called from any thread; posting through runOnUiThread means readToken
        // and its UI work always run on the main thread.
        scanner.setCodeResultReader(scannedQRCode -> runOnUiThread(() -> readToken(scannedQRCode)));
        setContentView(scanner);
    }

    /**
     * Registers the router of a valid token, makes it active and opens the main screen. Any other
     * text shows an error and scanning resumes.
     */
    private void readToken(final String scannedQRCode) {
        // A result posted before finish() can still arrive afterwards; ignoring it keeps a second
        // token from registering another router.
        if (isFinishing()) {
            return;
        }
        try {
            final JSONObject token = new JSONObject(scannedQRCode);
            final String hostName = token.getString(TOKEN_HOST_NAME);
            final String boardName = token.getString(TOKEN_BOARD_NAME);
            // Base64.decode throws IllegalArgumentException on text that is not base64, which is
            // caught at the end of the method.
            final byte[] serverCertificate = Base64.decode(token.getString(TOKEN_SERVER_CERTIFICATE), Base64.DEFAULT);
            final byte[] clientCertificate = Base64.decode(token.getString(TOKEN_CLIENT_CERTIFICATE), Base64.DEFAULT);
            final byte[] clientKey = Base64.decode(token.getString(TOKEN_CLIENT_KEY), Base64.DEFAULT);

            // Every part is checked before anything is stored, so a bad token never leaves a
            // half-made profile; the parse helpers return null for bytes they cannot read.
            if (Utility.isStringEmpty(hostName) || Utility.isStringEmpty(boardName)
                    || RouterProfile.getX509CertificateFromBytes(serverCertificate) == null
                    || RouterProfile.getX509CertificateFromBytes(clientCertificate) == null
                    || RouterProfile.getRsaPrivateKeyFromBytes(clientKey) == null) {
                showInvalidToken("Token with missing or unreadable parts: " + scannedQRCode);
                return;
            }

            // The arguments go in a different order from the token: name, host, board, client
            // certificate, client key, and the server certificate last.
            final RouterProfile routerProfile = RouterProfile.createNewRegisteredRouter(RouterProfile.getFreeRouterName(hostName), hostName,
                    boardName, clientCertificate, clientKey, serverCertificate);
            TurrisLog.info(getClass(), "New router registered: " + routerProfile);
            // The profile is made active before MainActivity starts, and its id is also passed in
            // the intent.
            routerProfile.setAsActive(getTurrisApplication(), true);

            final Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(MainActivity.ACTIVE_ROUTER_ID_KEY, routerProfile.getId());
            // NEW_TASK with CLEAR_TASK drops the scanner and every earlier screen, so Back cannot
            // return to them.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } catch (final JSONException | IllegalArgumentException e) {
            // IllegalArgumentException comes from text that is not base64.
            showInvalidToken("Not a router token: " + scannedQRCode);
        }
    }

    /**
     * Shows the error and lets the scanner read again after a while, so the user can read it.
     */
    private void showInvalidToken(final String logMessage) {
        // The message is logged twice: here at info level, and by the ERROR snackbar at error
        // level.
        TurrisLog.info(getClass(), logMessage);
        Utility.SnackbarNotification.ERROR.showSnackbar(this, scanner, R.string.scanner_invalid_token, getClass()).show();
        // Reading is re-enabled only after an invalid token; a valid one finishes the activity
        // instead.
        scanner.enableQRReadingSlow();
    }

    @Subscribe
    public void handleCameraPermissionRequestEvent(final CameraQRScanner.CameraPermissionRequestEvent event) {
        // The event may be posted from a non-UI thread, so the permission request is moved to the
        // main thread.
        runOnUiThread(() -> ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showScanner();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) {
            return;
        }
        // An empty result array, which comes from an interrupted request, is treated as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // a new preview opens the camera now that it may
            showScanner();
        } else {
            Utility.SnackbarNotification.ERROR.showSnackbar(this, scanner,
                    R.string.scanner_camera_permission_denied, getClass()).show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The check keeps a repeated onStart from registering the same subscriber twice.
        if (!getTurrisApplication().getEventBus().isRegistered(this)) {
            getTurrisApplication().getEventBus().register(this);
        }
    }

    @Override
    protected void onStop() {
        // While the activity is stopped it receives no permission events.
        getTurrisApplication().getEventBus().unregister(this);
        super.onStop();
    }
}
