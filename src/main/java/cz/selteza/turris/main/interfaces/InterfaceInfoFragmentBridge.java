/*
 * Shows bridge details of the interface chosen by AbstractInterfaceFragment. onCreateView inflates
 * the layout, keeps three text views and labels the type as a bridge. updateView later fills those
 * views from the matching item's BridgeInfo.
 */
package cz.selteza.turris.main.interfaces;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.container.BridgeInfoFactoryData.BridgeInfo;
import cz.selteza.turris.connectors.container.InterfaceListItemFactoryData.InterfaceListItem;

public class InterfaceInfoFragmentBridge extends AbstractInterfaceFragment {

    private TextView bridgeIdText;
    private TextView bridgeStpText;
    private TextView bridgeBondedInterfaceText;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.interface_info_fragment_bridge, container, false);
        bridgeIdText = (TextView) view.findViewById(R.id.interface_info_bridge_id);
        bridgeBondedInterfaceText = (TextView) view.findViewById(R.id.interface_info_bridge_bonded_interface);
        bridgeStpText = (TextView) view.findViewById(R.id.interface_info_bridge_stp);
        ((TextView)view.findViewById(R.id.interface_info_type)).setText(getText(R.string.bridge));
        return view;
    }

    @Override
    protected void updateView(final InterfaceListItem interfaceListItem) {
        // isAdded guards getString, which needs an attached fragment; the text views come from
        // onCreateView. Bonded interfaces are shown in their toString form, and the STP flag as
        // the localized yes or no string.
        if (isAdded()) {
            final BridgeInfo bridgeInfo = interfaceListItem.getBridgeInfo();
            bridgeIdText.setText(bridgeInfo.getBridgeId());
            bridgeBondedInterfaceText.setText(bridgeInfo.getBondedInterfaces().toString());
            bridgeStpText.setText(bridgeInfo.isStp() ? getString(R.string.yes) : getString(R.string.no));
        }
    }

}
