/*
 * Exercises how RouterProfile keeps profiles in the database: creating, finding, listing newest
 * first, activating, renaming and deleting, and the events each change posts on the app's
 * EventBus. The test subscribes to every event type, so events records everything posted during a
 * test in order, and the assertions index into it. create is shared with UserNotificationTest.
 */
package cz.selteza.turris.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;

import cz.selteza.turris.TurrisApplication;
import cz.selteza.turris.testutil.AppHost;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Router profiles as the scanner and the drawer keep them in the database.
 */
@RunWith(RobolectricTestRunner.class)
public class RouterProfileTest {

    /**
     * Each test gets a new instance, so the list starts empty and holds only that test's events.
     */
    private final List<Object> events = new ArrayList<>();

    private TurrisApplication app;

    @Before
    public void setUp() {
        app = AppHost.application();
        app.getEventBus().register(this);
    }

    @After
    public void tearDown() {
        app.getEventBus().unregister(this);
    }

    /**
     * With EventBus's default event inheritance, a subscriber for Object receives every posted
     * event.
     */
    @Subscribe
    public void onEvent(Object event) {
        events.add(event);
    }

    static RouterProfile create(String name) {
        // The first byte array is never read back here. The second and third come back as the
        // client key and the server certificate.
        return RouterProfile.createNewRegisteredRouter(name, "localhost", "board",
                new byte[] {1}, new byte[] {2, 3}, new byte[] {4});
    }

    @Test
    public void createFindAndActivate() {
        // Each Robolectric test starts with a new application, so no router is stored yet and
        // every lookup is empty.
        assertFalse(RouterProfile.existsRouter());
        assertNull(RouterProfile.getActiveRouter(app));
        assertNull(RouterProfile.getLastRegisteredRouter());

        RouterProfile home = create("home");
        RouterProfile office = create("office");
        assertTrue(RouterProfile.existsRouter());
        assertTrue(RouterProfile.existsRouterWithName("office"));
        assertFalse(RouterProfile.existsRouterWithName("cottage"));

        // found comes from a new lookup by id, so assertEquals relies on RouterProfile's equals
        // rather than on identity.
        RouterProfile found = RouterProfile.getRegisteredRouterWithId(home.getId());
        assertEquals(home, found);
        assertFalse(office.equals(found));
        assertEquals("home", found.getName());
        assertEquals("localhost", found.getHostName());
        assertEquals("board", found.getBoardName());
        assertArrayEquals(new byte[] {2, 3}, found.getClientKey());
        assertArrayEquals(new byte[] {4}, found.getServerCertificate());
        // An id above the last created one matches no row and gives null.
        assertNull(RouterProfile.getRegisteredRouterWithId(office.getId() + 1));
        // newest first
        assertEquals(Arrays.asList(office, home), RouterProfile.getAllRegisteredRouters());
        // The last registered router is the newest, office.
        assertEquals(office, RouterProfile.getLastRegisteredRouter());

        // The true flag passed here comes back as isGoToInitialScreen on the posted event.
        home.setAsActive(app, true);
        assertEquals(home, RouterProfile.getActiveRouter(app));
        // The activation event is at index 0, which shows that the two creates posted nothing.
        RouterProfile.RouterProfileActiveEvent event = (RouterProfile.RouterProfileActiveEvent) events.get(0);
        assertSame(home, event.getActiveRouterProfile());
        assertTrue(event.isGoToInitialScreen());
    }

    @Test
    public void namesStayUnique() {
        RouterProfile home = create("home");
        create("office");
        try {
            // The unique name constraint surfaces from create as SQLiteConstraintException.
            create("office");
            fail("a second router named office was saved");
        } catch (SQLiteConstraintException expected) {
            // refused
        }

        home.rename(app, "cottage");
        assertEquals("cottage", RouterProfile.getRegisteredRouterWithId(home.getId()).getName());
        // The refused save posted nothing, so the rename event is the first one.
        assertSame(home, ((RouterProfile.RouterProfileRenamedEvent) events.get(0)).getRouterProfile());

        try {
            home.rename(app, "office");
            fail("renamed to a taken name");
        } catch (SQLiteConstraintException expected) {
            // refused: the stored name stays and no event is posted
        }
        assertEquals("cottage", RouterProfile.getRegisteredRouterWithId(home.getId()).getName());
        // Only the successful rename's event was posted.
        assertEquals(1, events.size());
    }

    @Test
    public void deleteRemovesRouterWithItsTimestamps() {
        RouterProfile home = create("home");
        RouterProfile office = create("office");
        // home is made active so that deleting it below must also clear the active router.
        home.setAsActive(app, false);
        // Each save returns true because neither router had a timestamp yet.
        assertTrue(UserNotification.saveLastCheckedMessageTimestampForRouterProfile(home, 1000L));
        assertTrue(UserNotification.saveLastCheckedMessageTimestampForRouterProfile(office, 2000L));

        home.delete(app);
        assertNull(RouterProfile.getRegisteredRouterWithId(home.getId()));
        assertNull(RouterProfile.getActiveRouter(app));
        assertNull(UserNotification.getLastCheckedMessageTimestampForRouterProfile(home));
        assertEquals(Collections.singletonList(office), RouterProfile.getAllRegisteredRouters());
        assertEquals(Long.valueOf(2000L), UserNotification.getLastCheckedMessageTimestampForRouterId(office.getId()));
        // The delete event is the last one posted.
        assertTrue(events.get(events.size() - 1) instanceof RouterProfile.RouterProfileDeletedEvent);

        // deleting a router that is not active keeps the active one
        office.setAsActive(app, false);
        create("cottage").delete(app);
        assertEquals(office, RouterProfile.getActiveRouter(app));
    }
}
