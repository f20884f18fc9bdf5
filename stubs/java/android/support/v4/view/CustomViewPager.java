/*
 * Stand-in for material-intro-screen's CustomViewPager: a small working replacement written for
 * this project. It is a plain ViewPager, so its OnPageChangeListener is ViewPager's, inherited.
 */
package android.support.v4.view;

import android.content.Context;

/**
 * The pager that holds the intro's slides.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }
}
