/*
 * Stand-in for material-intro-screen's OverScrollViewPager: a small working replacement written
 * for this project.
 */
package agency.tango.materialintroscreen.widgets;

import android.content.Context;
import android.support.v4.view.CustomViewPager;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import cz.selteza.turris.R;

/**
 * Holds the slides' {@link CustomViewPager} and watches for a drag on past its last page. The
 * pager follows such a drag; released after a third of this view's width, it runs the
 * over-scroll listener, otherwise it springs back.
 */
public class OverScrollViewPager extends FrameLayout {

    /**
     * Part of the width a drag past the last page must cover to count.
     */
    private static final float OVER_SCROLL_FRACTION = 1f / 3;

    private final CustomViewPager overScrollView;

    private final int touchSlop;

    private Runnable onOverScrolledListener;

    private float startX;

    private boolean overScrolling = false;

    public OverScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        overScrollView = new CustomViewPager(context);
        // the fragment pager adapter needs its container's id
        overScrollView.setId(R.id.intro_screen_pager);
        addView(overScrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * @return the pager of the slides
     */
    public CustomViewPager getOverScrollView() {
        return overScrollView;
    }

    /**
     * @param listener run when a drag on past the last page is released far enough
     */
    public void setOnOverScrolledListener(Runnable listener) {
        onOverScrolledListener = listener;
    }

    private boolean isOnLastPage() {
        final PagerAdapter adapter = overScrollView.getAdapter();
        return adapter != null && overScrollView.getCurrentItem() == adapter.getCount() - 1;
    }

    /**
     * A leftward drag beyond the touch slop on the last page starts an over-scroll.
     */
    private boolean startsOverScroll(MotionEvent event) {
        return isOnLastPage() && startX - event.getX() > touchSlop;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                overScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                overScrolling = startsOverScroll(event);
                break;
            default:
                break;
        }
        return overScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // reached when the pager takes no touches; keep the gesture if it may over-scroll
                startX = event.getX();
                return isOnLastPage();
            case MotionEvent.ACTION_MOVE:
                if (!overScrolling) {
                    overScrolling = startsOverScroll(event);
                }
                if (overScrolling) {
                    overScrollView.setTranslationX(Math.min(0, event.getX() - startX));
                }
                return overScrolling;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                final boolean released = overScrolling && event.getActionMasked() == MotionEvent.ACTION_UP
                        && startX - event.getX() > getWidth() * OVER_SCROLL_FRACTION;
                overScrolling = false;
                overScrollView.setTranslationX(0);
                if (released && onOverScrolledListener != null) {
                    onOverScrolledListener.run();
                }
                return true;
            default:
                return overScrolling;
        }
    }
}
