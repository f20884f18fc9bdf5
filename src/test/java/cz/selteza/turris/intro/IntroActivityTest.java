/*
 * Drives the intro screen through its four slides. Next walks help pages 1 to 3 with numbered
 * titles. On the last page next becomes invisible and the scan button appears. Tapping the scan
 * button starts the scanner but leaves the intro open, while dragging past the last page finishes
 * the intro and starts the scanner.
 */
package cz.selteza.turris.intro;

import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.CustomViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import agency.tango.materialintroscreen.widgets.OverScrollViewPager;
import cz.selteza.turris.R;
import cz.selteza.turris.scanner.ScannerActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void showsNumberedPagesAndOpensScanner() {
        final IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        final OverScrollViewPager slides = intro.findViewById(R.id.view_pager_slides);
        final CustomViewPager pager = slides.getOverScrollView();
        final FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        final View next = intro.findViewById(R.id.button_next);
        final Button message = intro.findViewById(R.id.button_message);

        assertEquals(4, adapter.getCount());
        assertTrue(adapter.getItem(0) instanceof IntroActivity.TurrisFirstSlideFragment);
        // A non-null view shows that setup has already created the first slide's fragment view.
        assertNotNull(adapter.getItem(0).getView());

        // next walks the help pages; it fades out on the last one, where the scan button shows
        final List<String> titles = new ArrayList<>();
        // Pages 1 to 3 are the help pages after the first slide, and each click moves one page on.
        for (int page = 1; page <= 3; page++) {
            assertEquals(View.VISIBLE, next.getVisibility());
            assertEquals(View.GONE, message.getVisibility());
            next.performClick();
            // Idling lets the page change and the button visibility updates run before the checks.
            shadowOf(getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            titles.add(((TextView) adapter.getItem(page).getView().findViewById(R.id.intro_slide_title)).getText().toString());
        }
        assertEquals(Arrays.asList("1. Install access tokens", "2. Generate an access token",
                "3. Scan the token's QR code"), titles);
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertEquals(View.VISIBLE, message.getVisibility());

        message.performClick();
        // getNextStartedActivity consumes this intent, so the check after the drag sees only the
        // drag's start.
        assertEquals(ScannerActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        // The scan button starts the scanner without finishing the intro.
        assertFalse(intro.isFinishing());

        // dragging on past the last page finishes the intro, which opens the scanner
        final int width = slides.getWidth();
        final long time = SystemClock.uptimeMillis();
        // All three events share one down time, so they form one gesture, with event times 0, 10
        // and 20 ms after it.
        slides.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, width * 0.9f, 100, 0));
        slides.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, width * 0.1f, 100, 0));
        slides.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, width * 0.1f, 100, 0));
        assertTrue(intro.isFinishing());
        assertEquals(ScannerActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }
}
