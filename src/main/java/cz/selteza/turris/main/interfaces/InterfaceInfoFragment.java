/*
 * Builds the detail screen of one network interface from three child fragments, using the
 * interface name and type stored in the fragment's arguments. The top and middle parts are always
 * created from the name. The bottom part is chosen by the stored type.
 */
package cz.selteza.turris.main.interfaces;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cz.selteza.turris.connectors.container.InterfaceListItemFactoryData.InterfaceListItem.InterfaceType;
import cz.selteza.turris.utility.fragment.AbstractInfoFragment;

/**
 * Screen of one interface: its statistics on top, its traffic chart in the middle and, at the
 * bottom, the wifi details of a wireless interface or the bridge details of a bridge.
 */
public class InterfaceInfoFragment extends AbstractInfoFragment {

    /**
     * Keys under which newInstance stores the interface name and the type number in the arguments
     * bundle.
     */
    private static final String INTERFACE_NAME_BUNDLE_KEY = "interface_name";
    private static final String INTERFACE_TYPE_BUNDLE_KEY = "interface_type";

    /**
     * The name and the type's number are stored in the arguments, so they are still there after
     * the fragment is recreated.
     */
    public static InterfaceInfoFragment newInstance(final String interfaceName, final InterfaceType interfaceType) {
        // The fragment must be created through newInstance, since the prepare methods read the
        // arguments and would fail if none were set.
        final InterfaceInfoFragment f = new InterfaceInfoFragment();
        final Bundle args = new Bundle();
        args.putString(INTERFACE_NAME_BUNDLE_KEY, interfaceName);
        // The type is stored as its number because a Bundle cannot hold the enum directly;
        // prepareBottomFragment maps it back with getInterfaceTypeForNumber.
        args.putInt(INTERFACE_TYPE_BUNDLE_KEY, interfaceType.getNumber());
        f.setArguments(args);
        return f;
    }

    private String getInterfaceName() {
        return getArguments().getString(INTERFACE_NAME_BUNDLE_KEY);
    }

    @Override
    protected Fragment prepareTopFragment() {
        // The top slot shows InterfaceInfoFragmentStatistics built for the same interface name.
        return AbstractInterfaceFragment.newInstance(InterfaceInfoFragmentStatistics.class, getInterfaceName());
    }

    @Override
    protected Fragment prepareMiddleFragment() {
        return InterfaceChartFragment.newInstance(getInterfaceName());
    }

    /**
     * Null for an interface that is neither wireless nor a bridge, so the bottom slot stays empty.
     */
    @Override
    protected Fragment prepareBottomFragment() {
        // Example: a stored WIRELESS number maps back to WIRELESS and yields the wifi fragment,
        // while GENERIC falls to the default branch.
        switch (InterfaceType.getInterfaceTypeForNumber(getArguments().getInt(INTERFACE_TYPE_BUNDLE_KEY))) {
            case WIRELESS:
                return AbstractInterfaceFragment.newInstance(InterfaceInfoFragmentWifi.class, getInterfaceName());
            case BRIDGE:
                return AbstractInterfaceFragment.newInstance(InterfaceInfoFragmentBridge.class, getInterfaceName());
            default:
                return null;
        }
    }
}
