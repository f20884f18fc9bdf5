/*
 * Shows Wi-Fi details of the interface chosen by AbstractInterfaceFragment: role, channel,
 * frequency and a table of connected clients. onCreateView inflates the layout and keeps the
 * views. Each updateView call from the base class sets the texts from the item's WifiInfo and
 * rebuilds the client table from scratch. WifiRole maps the role name in WifiInfo to a localized
 * description and falls back to an unknown role for names it does not list.
 */
package cz.selteza.turris.main.interfaces;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.container.InterfaceListItemFactoryData.InterfaceListItem;
import cz.selteza.turris.connectors.container.WifiClientFactoryData.WifiClient;
import cz.selteza.turris.connectors.container.WifiInfoFactoryData.WifiInfo;

public class InterfaceInfoFragmentWifi extends AbstractInterfaceFragment {

    /**
     * Each constant pairs the exact role name that lookups compare against with a string resource
     * for display.
     */
    public enum WifiRole {

        ROLE_AP("AP", R.string.wifi_role_ap),
        ROLE_STATION("STA", R.string.wifi_role_client),
        ROLE_ADHOC("ADHOC", R.string.wifi_role_adhoc),
        ROLE_WDS("WDS", R.string.wifi_role_wds),
        ROLE_MONITOR("MONITOR", R.string.wifi_role_monitor),
        ROLE_MESH("MESH", R.string.wifi_role_mmesh),
        ROLE_UNKNOWN("UNKNOWN", R.string.wifi_role_unknown);

        /**
         * Returned for any name without an exact, case-sensitive match, including null, since
         * equals(null) is false.
         */
        private static final WifiRole FALLBACK_ROLE_NAME = ROLE_UNKNOWN;

        private String roleName;
        private Integer descriptionId;

        WifiRole(final String roleName, final Integer descriptionId) {
            this.roleName = roleName;
            this.descriptionId = descriptionId;
        }

        /**
         * Linear scan over all constants. For example, "STA" returns ROLE_STATION, while "sta"
         * logs a warning and returns ROLE_UNKNOWN.
         */
        public static WifiRole getWifiRoleForRoleName(final String roleNameSearchedFor) {
            for (final WifiRole wifiRole : values()) {
                if (wifiRole.roleName.equals(roleNameSearchedFor)) {
                    return wifiRole;
                }
            }
            TurrisLog.warning(WifiRole.class, String.format("Cannot find WIFI role for role name: %s -> using: %s", roleNameSearchedFor, FALLBACK_ROLE_NAME.roleName));
            return FALLBACK_ROLE_NAME;
        }

        public String getDescription(final Context context) {
            // Without a context, the raw role name such as "AP" is shown instead of the localized
            // text.
            return (context != null) ? context.getString(descriptionId) : roleName;
        }
    }

    private static final int CLIENT_TABLE_CLIENT_TEXT_GRAVITY = Gravity.CENTER;
    /**
     * Padding is in pixels, because setPadding takes pixel values.
     */
    private static final int CLIENT_TABLE_HEADER_TEXT_PADDING = 5;
    private static final Typeface CLIENT_TABLE_HEADER_TEXT_TYPE = Typeface.DEFAULT_BOLD;

    private TextView wifiRoleText;
    private TextView wifiChannelText;
    private TextView wifiFrequencyText;
    private TableLayout wifiClientsTable;

    /**
     * Builds one data cell. getDimension already returns pixels, so the size is applied with
     * COMPLEX_UNIT_PX to avoid scaling it a second time.
     */
    private TextView prepareClientTextView(final Context context, final String value) {
        final TextView tv = new TextView(context);
        tv.setGravity(CLIENT_TABLE_CLIENT_TEXT_GRAVITY);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_light));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small));
        tv.setText(value);
        return tv;
    }

    /**
     * Header cells differ from data cells in bold type, padding, the text_dark color and the tiny
     * text size.
     */
    private TextView prepareHeaderTextView(final Context context, final String value) {
        final TextView tv = new TextView(context);
        tv.setTypeface(CLIENT_TABLE_HEADER_TEXT_TYPE);
        tv.setPadding(CLIENT_TABLE_HEADER_TEXT_PADDING, CLIENT_TABLE_HEADER_TEXT_PADDING, CLIENT_TABLE_HEADER_TEXT_PADDING, CLIENT_TABLE_HEADER_TEXT_PADDING);
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_dark));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_tiny));
        tv.setText(value);
        return tv;
    }

    /**
     * Removing all views first keeps repeated updates from stacking rows. The header row is always
     * added, so with no clients the table shows only headers. Column order mac, signal, rx, tx
     * must stay the same in header and client rows.
     */
    private void updateClientsTable(final WifiInfo wifiInfo) {
        final FragmentActivity activity = getActivity();
        wifiClientsTable.removeAllViews();
        TableRow headerRow = new TableRow(activity);
        headerRow.addView(prepareHeaderTextView(activity, getString(R.string.wifi_info_client_mac)));
        headerRow.addView(prepareHeaderTextView(activity, getString(R.string.wifi_info_client_signal)));
        headerRow.addView(prepareHeaderTextView(activity, getString(R.string.wifi_info_client_rx)));
        headerRow.addView(prepareHeaderTextView(activity, getString(R.string.wifi_info_client_tx)));
        wifiClientsTable.addView(headerRow);
        // Each client gets one row of four cells, built with the activity as context.
        for (final WifiClient client : wifiInfo.getWifiClients()) {
            TableRow row = new TableRow(activity);
            row.addView(prepareClientTextView(activity, client.getMac()));
            row.addView(prepareClientTextView(activity, client.getSignal()));
            row.addView(prepareClientTextView(activity, client.getRxBitrate()));
            row.addView(prepareClientTextView(activity, client.getTxBitrate()));
            wifiClientsTable.addView(row);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The cast requires the layout's root element to be a LinearLayout.
        final LinearLayout view = (LinearLayout) inflater.inflate(R.layout.interface_info_fragment_wifi, container, false);
        wifiChannelText = (TextView) view.findViewById(R.id.interface_info_wifi_channel);
        wifiFrequencyText = (TextView) view.findViewById(R.id.interface_info_wifi_frequency);
        wifiRoleText = (TextView) view.findViewById(R.id.interface_info_wifi_role);
        wifiClientsTable = (TableLayout) view.findViewById(R.id.interface_info_wifi_clients);
        ((TextView)view.findViewById(R.id.interface_info_type)).setText(getText(R.string.wifi));
        return view;
    }

    @Override
    protected void updateView(final InterfaceListItem interfaceListItem) {
        // isAdded guards getString and getResources, which are used while the texts and the table
        // are rebuilt.
        if (isAdded()) {
            final WifiInfo wifiInfo = interfaceListItem.getWifiInfo();
            wifiRoleText.setText(WifiRole.getWifiRoleForRoleName(wifiInfo.getRole()).getDescription(getActivity()));
            wifiChannelText.setText(wifiInfo.getChannel());
            wifiFrequencyText.setText(wifiInfo.getFrequency());
            updateClientsTable(wifiInfo);
        }
    }

}
