/*
 * Checks the last checked message timestamp kept for each router. It starts absent, is saved only
 * when strictly newer than the stored value, and lives in one row that is updated in place. The
 * save call returns whether it stored anything.
 */
package cz.selteza.turris.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Select;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The last checked message timestamp kept per router.
 */
@RunWith(RobolectricTestRunner.class)
public class UserNotificationTest {

    @Test
    public void lastCheckedTimestampOnlyMovesForward() {
        RouterProfile router = RouterProfileTest.create("home");
        assertNull(UserNotification.getLastCheckedMessageTimestampForRouterProfile(router));
        // A null timestamp is not stored, and the save reports false.
        assertFalse(UserNotification.saveLastCheckedMessageTimestampForRouterProfile(router, null));

        assertTrue(UserNotification.saveLastCheckedMessageTimestampForRouterProfile(router, 1000L));
        // 900 is older than 1000 and is refused, and an equal 1000 is refused too, so only a
        // strictly later value moves it.
        assertFalse(UserNotification.saveLastCheckedMessageTimestampForRouterProfile(router, 900L));
        assertFalse(UserNotification.saveLastCheckedMessageTimestampForRouterProfile(router, 1000L));
        assertEquals(Long.valueOf(1000L), UserNotification.getLastCheckedMessageTimestampForRouterId(router.getId()));

        assertTrue(UserNotification.saveLastCheckedMessageTimestampForRouterProfile(router, 1200L));
        assertEquals(Long.valueOf(1200L), UserNotification.getLastCheckedMessageTimestampForRouterId(router.getId()));
        // the row is updated in place
        assertEquals(1, new Select().from(UserNotification.UserNotificationModel.class).execute().size());
        // A null router id gives null rather than throwing.
        assertNull(UserNotification.getLastCheckedMessageTimestampForRouterId(null));
    }
}
