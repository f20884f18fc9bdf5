package cz.selteza.turris.main;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import cz.selteza.turris.R;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.testutil.AppHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchCoreTest {
    @Test
    public void t() throws Exception {
        RouterProfile.createNewRegisteredRouter("a", "localhost", "rtrs01", new byte[1], new byte[1], new byte[1]);
        RouterProfile.createNewRegisteredRouter("b", "localhost", "rtrs01", new byte[1], new byte[1], new byte[1]);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.material_drawer_recycler_view);
        View header = (View) activity.findViewById(R.id.material_drawer_account_header).getParent();
        System.out.println("HEADER " + header + " clickable=" + header.isClickable() + " list=" + list + " items=" + list.getAdapter().getItemCount() + " children=" + list.getChildCount() + " h=" + list.getHeight());
        header.performClick();
        for (int k = 0; k < 5; k++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            System.out.println("AFTER items=" + list.getAdapter().getItemCount() + " children=" + list.getChildCount() + " h=" + list.getHeight() + " w=" + list.getWidth());
            for (int i = 0; i < list.getChildCount(); i++) dump(list.getChildAt(i), "  ");
        }
    }
    static String name(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "" + v.getId(); } }
    static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " id=" + (name(v)) + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
