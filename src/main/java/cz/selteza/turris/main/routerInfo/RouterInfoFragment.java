/*
 * Builds the router information screen by inflating one layout and, on first creation only,
 * placing five children into its slots through a single child-fragment transaction: a general-info
 * fragment, the load, memory and temperature chart fragments, and a statistics fragment.
 */
package cz.selteza.turris.main.routerInfo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.selteza.turris.R;

public class RouterInfoFragment extends Fragment {

    /**
     * Replaces fragment in given fragment transaction.
     */
    private void replaceFragment(FragmentTransaction fragmentTransaction, Fragment fragment, int containerId) {
        // A null fragment is skipped, so that container keeps whatever it already holds.
        if (fragment != null)
            fragmentTransaction.replace(containerId, fragment);
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View fragmentView = layoutInflater.inflate(R.layout.router_info_fragment, viewGroup, false);

        // Skipped when restoring, because the child fragment manager brings back the previous
        // children itself, and new instances would replace them.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            replaceFragment(fragmentTransaction, new RouterInfoFragmentGeneral(), R.id.info_fragment_top);


            /* Prepare all chart fragments. */
            replaceFragment(fragmentTransaction, new RouterInfoFragmentChartLoad(),
                            R.id.router_info_chart_1);
            replaceFragment(fragmentTransaction, new RouterInfoFragmentChartMemory(),
                            R.id.info_fragment_chart_2);
            replaceFragment(fragmentTransaction, new RouterInfoFragmentChartTemperature(),
                            R.id.info_fragment_chart_3);

            replaceFragment(fragmentTransaction, new RouterInfoFragmentStatistics(),
                            R.id.info_fragment_bottom);

            /* Commit changes. */
            fragmentTransaction.commit();
        }

        return fragmentView;
    }
}
