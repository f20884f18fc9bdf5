/*
 * Tests ScannerActivity reading QR codes through CameraStandIn. A router's token creates a
 * RouterProfile and opens MainActivity, while any other text shows an error and scanning
 * continues. The camera preview asks for the camera permission and is replaced once that is
 * granted. setUp installs the camera before any activity is built, and tearDown clears the shown
 * code. The local waitFor advances the main looper's clock while it waits. Errors are counted from
 * log entries equal to the scanner_invalid_token string, because the snackbar keeps only the
 * latest one.
 */
package cz.selteza.turris.scanner;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import cz.selteza.turris.R;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.main.MainActivity;
import cz.selteza.turris.testutil.AppHost;
import standin.camera.CameraStandIn;
import standin.router.RouterStandIn;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    private RouterStandIn router;
    private ScannerActivity scanner;

    @Before
    public void setUp() {
        CameraStandIn.install(AppHost.application());
        router = AppHost.startRouter();
    }

    @After
    public void tearDown() {
        CameraStandIn.show(null);
        router.stop();
    }

    /**
     * Like AppHost.waitFor, but lets the main looper's clock run, so the scanner's dimmer animates.
     */
    private static void waitFor(String what, BooleanSupplier condition) {
        AppHost.waitFor(what, () -> {
            // Each poll first advances 50 ms of main-looper time, so delayed work keeps running
            // while AppHost.waitFor waits.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private Intent waitForMainScreen() {
        // Peeking leaves the intent queued, so getNextStartedActivity below still returns it.
        waitFor("main screen", () -> shadowOf(scanner).peekNextStartedActivity() != null);
        final Intent intent = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // The scanner finishes once it has handed off to the main screen.
        assertTrue(scanner.isFinishing());
        return intent;
    }

    private static long errorsShown() {
        final String error = AppHost.application().getString(R.string.scanner_invalid_token);
        return ShadowLog.getLogs().stream().filter(log -> error.equals(log.msg)).count();
    }

    @Test
    public void tokenRegistersRouterAndOpensMainScreen() throws Exception {
        scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        CameraStandIn.showQrCode(router.getToken());

        final Intent main = waitForMainScreen();
        final RouterProfile profile = RouterProfile.getActiveRouter(scanner);
        // The new profile's id travels to MainActivity as an extra. The default of -1 would fail
        // the comparison.
        assertEquals(profile.getId(), (Long) main.getLongExtra(MainActivity.ACTIVE_ROUTER_ID_KEY, -1));
        // With no other profile present, both the profile's name and its host name are
        // "localhost".
        assertEquals("localhost", profile.getName());
        assertEquals("localhost", profile.getHostName());
        // The stored certificate and key bytes must equal the encoded forms the router holds.
        assertArrayEquals(router.getServerCertificate().getEncoded(), profile.getServerCertificate());
        assertArrayEquals(router.getClientCertificate().getEncoded(), profile.getClientCertificate());
        assertArrayEquals(router.getClientKey().getEncoded(), profile.getClientKey());
    }

    @Test
    public void otherTextShowsErrorAndScanningGoesOn() throws Exception {
        // Registering first takes the name "localhost", which is why the profile scanned later is
        // numbered.
        AppHost.registerRouter(router);
        scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();

        // not JSON, then a token whose key is no key: both are errors, and the scanner reads on
        CameraStandIn.showQrCode("https://localhost/");
        waitFor("first error", () -> errorsShown() == 1);
        assertEquals(scanner.getString(R.string.scanner_invalid_token),
                ((TextView) scanner.findViewById(R.id.snackbar_text)).getText().toString());
        // The replacement inserts three base64-encoded bytes in front of the existing key value.
        // The token stays valid JSON, but its key no longer decodes as a key.
        CameraStandIn.showQrCode(router.getToken().replaceFirst("\"key\"\\s*:\\s*\"",
                "\"key\":\"" + Base64.getEncoder().encodeToString(new byte[]{1, 2, 3})));
        waitFor("second error", () -> errorsShown() == 2);
        // After both errors no activity has been started and only the first profile exists.
        assertNull(shadowOf(scanner).peekNextStartedActivity());
        assertEquals(1, RouterProfile.getAllRegisteredRouters().size());

        // a router's token still registers it, numbered since its host name is taken
        CameraStandIn.showQrCode(router.getToken());
        waitForMainScreen();
        assertEquals("localhost 2", RouterProfile.getActiveRouter(scanner).getName());
    }

    @Test
    public void previewAsksForCameraPermissionAndRestartsWhenGranted() {
        scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        final ViewGroup content = scanner.findViewById(android.R.id.content);
        // The scanner view is the content's first child, and its first child is the
        // Camera2Preview.
        final CameraQRScanner qrScanner = (CameraQRScanner) content.getChildAt(0);

        ((Camera2Preview) qrScanner.getChildAt(0)).onSurfaceTextureAvailable(null, 720, 1280);
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);

        // Answers the same request code with a grant. The activity then puts a new scanner view in
        // place, so child 0 is no longer the old one.
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotSame(qrScanner, content.getChildAt(0));
    }
}
