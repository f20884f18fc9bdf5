/*
 * Fills the statistics part of an interface's screen from InterfaceListItem updates. onCreateView
 * inflates the layout and keeps its text views and address table. Each updateView call then
 * overwrites the texts and rebuilds the table, one row per address. The nested enum is a lookup
 * from an interface type to an optional icon resource.
 */
package cz.selteza.turris.main.interfaces;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.container.InterfaceAddressFactoryData.InterfaceAddress;
import cz.selteza.turris.connectors.container.InterfaceAddressFactoryData.InterfaceAddress.AddressType;
import cz.selteza.turris.connectors.container.InterfaceListItemFactoryData.InterfaceListItem;
import cz.selteza.turris.connectors.container.InterfaceListItemFactoryData.InterfaceListItem.InterfaceType;

/**
 * Shows the name, state and use of the interface and a row per address with its type.
 */
public class InterfaceInfoFragmentStatistics extends AbstractInterfaceFragment {

    /**
     * Maps each interface type to the icon of its drawer item.
     */
    public enum MenuInterfaceType {
        /**
         * A plain interface has no icon.
         */
        MENU_GENERIC(InterfaceType.GENERIC, null),
        /**
         * Bridge and wireless interfaces each get their own icon resource.
         */
        MENU_BRIDGE(InterfaceType.BRIDGE, R.drawable.interface_bridge),
        MENU_WIRELESS(InterfaceType.WIRELESS, R.drawable.interface_wireless);

        /**
         * Returned for a type listed under no constant.
         */
        private static final MenuInterfaceType FALLBACK_TYPE = MENU_GENERIC;

        /**
         * Each constant wraps one InterfaceType, and lookups compare it by identity.
         */
        private final InterfaceType interfaceType;
        /**
         * An Integer rather than an int, so that MENU_GENERIC can hold null for no icon.
         */
        private final Integer interfaceIconId;

        MenuInterfaceType(final InterfaceType interfaceType, final Integer interfaceIconId) {
            this.interfaceType = interfaceType;
            this.interfaceIconId = interfaceIconId;
        }

        /**
         * Scans the constants in declaration order and returns the first whose type is the same
         * instance; a type listed under no constant, or null, gets MENU_GENERIC.
         */
        public static MenuInterfaceType getMenuInterfaceTypeForInterfaceType(final InterfaceType interfaceType) {
            for (final MenuInterfaceType menuInterfaceType : values()) {
                if (menuInterfaceType.interfaceType == interfaceType) {
                    return menuInterfaceType;
                }
            }
            return FALLBACK_TYPE;
        }

        /**
         * Null when the type has no icon.
         */
        public Integer getInterfaceIconId() {
            return interfaceIconId;
        }
    }

    private TextView nameText;
    private TextView stateText;
    private TextView useText;
    private TableLayout addressesTable;

    /**
     * A missing address type is shown as unknown.
     */
    private static int getAddressTypeDescriptionId(final AddressType addressType) {
        // Checked before the switch, because a switch on a null enum throws NullPointerException.
        if (addressType == null) {
            return R.string.interface_info_address_unknown;
        }
        switch (addressType) {
            case TYPE_ETHER:
                return R.string.interface_info_address_ether;
            case TYPE_IPV4:
                return R.string.interface_info_address_ipv4;
            case TYPE_IPV6:
                return R.string.interface_info_address_ipv6;
            default:
                return R.string.interface_info_address_unknown;
        }
    }

    /**
     * Builds one cell of the address table with the small text size and the column spacing as
     * right padding.
     */
    private TextView prepareAddressTextView(final Context context, final String value) {
        final TextView tv = new TextView(context);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_dark));
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to keep it
        // from being scaled a second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
        tv.setPadding(0, 0, getResources().getDimensionPixelSize(R.dimen.interface_info_column_spacing), 0);
        tv.setText(value);
        return tv;
    }

    /**
     * Rebuilds the table on each update, one row of type and address per address, in list order.
     */
    private void updateAddressesTable(final InterfaceListItem interfaceListItem) {
        final Context context = getActivity();
        // Old rows are removed first; without this every update would add another copy of the
        // addresses below the previous ones.
        addressesTable.removeAllViews();
        for (final InterfaceAddress address : interfaceListItem.getAddressList()) {
            final TableRow row = new TableRow(context);
            // The first column holds the localized type, for example the IPv4 label for TYPE_IPV4,
            // and the second holds the address text as reported.
            row.addView(prepareAddressTextView(context, getString(getAddressTypeDescriptionId(address.getType()))));
            row.addView(prepareAddressTextView(context, address.getAddress()));
            addressesTable.addView(row);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The views are looked up once here and reused by every updateView call.
        final View view = inflater.inflate(R.layout.interface_info_fragment_statistics, container, false);
        nameText = (TextView) view.findViewById(R.id.interface_info_name);
        stateText = (TextView) view.findViewById(R.id.interface_info_state);
        useText = (TextView) view.findViewById(R.id.interface_info_use);
        addressesTable = (TableLayout) view.findViewById(R.id.interface_info_addresses);
        return view;
    }

    @Override
    protected void updateView(final InterfaceListItem interfaceListItem) {
        // Posted to the UI thread, so it may run after the fragment is detached.
        if (isAdded()) {
            nameText.setText(interfaceListItem.getName());
            // isUp chooses between the up and down strings; there is no third state.
            stateText.setText(interfaceListItem.isUp() ? R.string.interface_info_state_up : R.string.interface_info_state_down);
            useText.setText(interfaceListItem.getUse());
            updateAddressesTable(interfaceListItem);
        }
    }
}
