/*
 * Builds a screen from up to three child fragments placed in the top, middle and bottom containers
 * of the info layout, with subclasses supplying each one. All replacements go into one child
 * transaction that is committed together. The transaction runs only on first creation, because
 * after a restore the child fragment manager brings the children back itself, and adding them
 * again would duplicate them.
 */
package cz.selteza.turris.utility.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.selteza.turris.R;

public abstract class AbstractInfoFragment extends Fragment {
    private void replaceFragment(final FragmentTransaction fragmentTransaction, final Fragment nestedFragment, final int viewId) {
        // A null from a prepare method leaves that container empty.
        if (nestedFragment != null) {
            fragmentTransaction.replace(viewId, nestedFragment);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_fragment, container, false);

        // Non-null state means the children are being restored, so no new ones are created.
        if (savedInstanceState == null) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            FragmentTransaction transaction = childFragmentManager.beginTransaction();

            replaceFragment(transaction, prepareTopFragment(), R.id.info_fragment_top);
            replaceFragment(transaction, prepareMiddleFragment(), R.id.info_fragment_middle);
            replaceFragment(transaction, prepareBottomFragment(), R.id.info_fragment_bottom);

            transaction.commit();
        }

        return view;
    }

    protected abstract Fragment prepareBottomFragment();

    protected abstract Fragment prepareMiddleFragment();

    protected abstract Fragment prepareTopFragment();
}
