package cz.selteza.turris;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.selteza.turris.scanner.ScannerActivity;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.testutil.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.camera.CameraStandIn;
import standin.router.RouterStandIn;
import standin.sentry.SentryStandIn;

/**
 * Starts the app as Android would, with Robolectric as its host and the stand-ins on this machine,
 * and prints what is on screen. Not a test: the README's start runs it with
 * {@code -Dtest=AppStart}; {@code -Dregister=true} first registers the stand-in router by showing
 * its QR token to the scanner.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Its token is what the scanner is shown, and start stops it once the screen is saved.
     */
    private static RouterStandIn router;
    private static SentryStandIn sentry;

    /**
     * The stand-ins start before Robolectric creates the application.
     */
    @BeforeClass
    public static void startStandIns() throws Exception {
        // The router listens on TurrisSettings.NETCONF_PORT, the port the app's service connects
        // to, so the app reaches it without further settings.
        router = RouterStandIn.start(TurrisSettings.NETCONF_PORT);
        sentry = SentryStandIn.start(SentryStandIn.DEFAULT_PORT);
    }

    @Test
    public void start() throws Exception {
        CameraStandIn.install(AppHost.application());
        // Boolean.getBoolean reads the system property "register" and is true only when it equals
        // "true", ignoring case.
        if (Boolean.getBoolean("register")) {
            CameraStandIn.showQrCode(router.getToken());
            // The scanner and any activity it starts are followed until a router profile exists in
            // the database, that is, until the token has been read and stored.
            follow(Robolectric.buildActivity(ScannerActivity.class).setup().get(), RouterProfile::existsRouter);
            // Showing null takes the QR code away from the camera once registration is done.
            CameraStandIn.show(null);
        }
        AppHost.startDataRefreshService();
        // The launcher intent names the activity the home screen would open; launch builds its
        // component class.
        Intent launcher = AppHost.application().getPackageManager().getLaunchIntentForPackage(AppHost.application().getPackageName());
        // The app counts as settled when no router is registered, since there is then nothing to
        // connect to, or once the service has connected, so the printout shows router data.
        Activity activity = follow(launch(launcher), () -> !RouterProfile.existsRouter() || AppHost.isConnected());
        // A last idle runs work posted after follow returned, so the view tree is current before
        // it is printed and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Activity: " + activity.getClass().getName());
        printTexts(activity.getWindow().getDecorView());
        View screen = activity.getWindow().getDecorView();
        // Math.max(1, …) keeps the bitmap at least 1×1, because createBitmap refuses a zero width
        // or height, for example from a view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory the run starts in.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath());
        sentry.stop();
        router.stop();
    }

    /**
     * Creates and shows the activity that the intent names, as Android would.
     */
    private static Activity launch(Intent intent) throws Exception {
        // The intent goes to buildActivity as well, so the new activity's getIntent returns it.
        // setup() takes the activity through create, start and resume. asSubclass throws if the
        // named class is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Waits until the condition holds, starting each activity that the shown one starts, as Android
     * would; gives the activity shown last.
     */
    private static Activity follow(Activity activity, BooleanSupplier settled) throws Exception {
        // The deadline is 20 seconds. After it, the last activity is returned even if the
        // condition never held.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes the recorded intent, so each start is launched once.
            // A started activity is checked before the condition, so a chain such as main to intro
            // is followed to its end.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                activity = launch(next);
            } else if (settled.getAsBoolean()) {
                return activity;
            } else {
                // The sleep gives background threads, such as the service's connection, time to
                // progress. At 100 ms per round, the deadline allows roughly 200 rounds.
                Thread.sleep(100);
            }
        }
        return activity;
    }

    /**
     * Walks the tree depth first and prints each non-empty text in child order. isShown is false
     * when the view or any ancestor is not visible, so hidden subtrees are skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
