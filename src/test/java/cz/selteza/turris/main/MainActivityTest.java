/*
 * Covers MainActivity's behaviour. With no profile it starts the intro and finishes. With a
 * connected router the toolbar shows the name and host, and the restart item follows the
 * connection. Back closes the drawer, then returns to the initial screen, then finishes. A
 * recreated activity keeps the screen it showed. Only the toolbar test needs a live router and
 * service, so tearDown stops each only when set.
 */
package cz.selteza.turris.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.DataRefreshService;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.intro.IntroActivity;
import cz.selteza.turris.main.menu.MenuDrawerFragment;
import cz.selteza.turris.main.messages.MessagesFragment;
import cz.selteza.turris.main.routerInfo.RouterInfoFragment;
import cz.selteza.turris.testutil.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import standin.router.RouterStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private RouterStandIn router;
    private ServiceController<DataRefreshService> service;

    @After
    public void tearDown() {
        // Both fields stay null in tests that do not start them.
        if (service != null) {
            service.destroy();
        }
        if (router != null) {
            router.stop();
        }
    }

    @Test
    public void startsIntroWhenNoRouterExists() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Without any stored profile, setup alone makes the activity hand over to the intro.
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarShowsActiveRouterAndRestartFollowsConnection() {
        router = AppHost.startRouter();
        RouterProfile profile = AppHost.registerRouter(router);
        service = AppHost.startDataRefreshService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // The title takes the form name, space, host in parentheses.
        assertEquals(profile.getName() + " (localhost)", toolbar.getTitle().toString());
        // The item is looked up by its title and may be null until the menu is built, so null is
        // checked before isEnabled.
        AppHost.waitFor("restart enabled when connected", () -> item(toolbar, R.string.restart) != null
                && item(toolbar, R.string.restart).isEnabled());
        router.stop();
        AppHost.waitFor("restart disabled when the connection is lost", () -> !item(toolbar, R.string.restart).isEnabled());
        assertTrue(item(toolbar, R.string.about_screen).isEnabled());
    }

    @Test
    public void backClosesDrawerThenGoesToInitialScreenThenFinishes() {
        // No service is started. The profile only has to exist so that MainActivity stays open
        // instead of starting the intro.
        RouterProfile.createNewRegisteredRouter("home", "localhost", "rtrs01", new byte[1], new byte[1], new byte[1]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawerLayout = activity.findViewById(R.id.material_drawer_layout);
        // openDrawer is called only once the drawer has a width, that is, once it is laid out.
        AppHost.waitFor("drawer laid out", () -> drawerLayout.getWidth() > 0);
        // Passing false opens the drawer without animation, so the static isDrawerOpened flag is
        // set at once.
        drawerLayout.openDrawer(GravityCompat.START, false);
        assertTrue(MenuDrawerFragment.isDrawerOpened);

        activity.onBackPressed();
        // the drawer slides closed; the slide is moved on by hand, as no frames are drawn here
        AppHost.waitFor("drawer closed", () -> {
            // Each poll calls computeScroll, which moves the closing slide one step on.
            drawerLayout.computeScroll();
            return !MenuDrawerFragment.isDrawerOpened;
        });
        assertFalse(activity.isFinishing());

        // Back from a screen other than the initial one returns to RouterInfoFragment, with
        // EXTENDED_INFO selected, instead of finishing.
        MainActivity.TurrisMenuDefinition.MESSAGES.switchToItem(activity);
        AppHost.waitFor("messages shown", MainActivity.TurrisMenuDefinition.MESSAGES::isSelected);
        activity.onBackPressed();
        AppHost.waitFor("initial screen shown", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_scrollview) instanceof RouterInfoFragment);
        assertTrue(MainActivity.TurrisMenuDefinition.EXTENDED_INFO.isSelected());
        assertFalse(activity.isFinishing());

        // A third back, on the initial screen with the drawer closed, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreatedActivityKeepsShownScreen() {
        RouterProfile.createNewRegisteredRouter("home", "localhost", "rtrs01", new byte[1], new byte[1], new byte[1]);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity.TurrisMenuDefinition.MESSAGES.switchToItem(controller.get());
        // Idling commits the fragment switch before the recreate, so the saved state contains it.
        ShadowLooper.idleMainLooper();

        // recreate replaces the activity with a new instance built from the saved state, and
        // controller.get() returns that new one afterwards.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.main_scrollview) instanceof MessagesFragment);
    }

    /**
     * Matches items by title text rather than by id, and gives null when no item has that title,
     * for example before the menu is built.
     */
    private static MenuItem item(Toolbar toolbar, int titleId) {
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(toolbar.getContext().getString(titleId))) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
