/*
 * Stand-in for material-intro-screen's SlideFragment: a small working replacement written for
 * this project.
 */
package agency.tango.materialintroscreen;

import android.support.annotation.ColorRes;
import android.support.v4.app.Fragment;

/**
 * One slide of a {@link MaterialIntroActivity}. While it shows, its colours paint the intro's
 * background and buttons.
 */
public abstract class SlideFragment extends Fragment {

    /**
     * @return colour resource of the intro's background while this slide shows
     */
    @ColorRes
    public abstract int backgroundColor();

    /**
     * @return colour resource of the intro's buttons while this slide shows
     */
    @ColorRes
    public abstract int buttonsColor();
}
