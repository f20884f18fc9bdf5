/*
 * Displays general router data in one fragment. updateExtendedInfo fills the views from each
 * RouterExtendedInfo, switching to the UI thread first. The fragment receives bus events only
 * between onResume and onPause. In onActivityCreated it also asks the bus for the last sticky
 * copy, so the views are filled before any new event arrives. The nested enum maps the router type
 * derived from the board name to a model icon.
 */
package cz.selteza.turris.main.routerInfo;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.RouterType;
import cz.selteza.turris.connectors.container.RouterExtendedInfoFactoryData;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows the router's model, host name, kernel version, OS version and local time. Values come
 * from RouterExtendedInfo events and their sticky copy.
 */
public class RouterInfoFragmentGeneral extends Fragment {

    /**
     * Resources of each router model. Models of one family share their icon.
     */
    public enum RouterTypeResources {
        /**
         * Each constant lists the RouterType values that share its icon; one type should appear
         * under one constant only, since lookup returns the first match.
         */
        TURRIS(R.drawable.router_model_turris, RouterType.TURRIS_10, RouterType.TURRIS_11),
        OMNIA(R.drawable.router_model_omnia, RouterType.TURRIS_OMNIA_01, RouterType.TURRIS_OMNIA_01_1G,
                RouterType.TURRIS_OMNIA_01_2G, RouterType.TURRIS_OMNIA_01_1G_NW),
        /**
         * Listed under no RouterType, so it is reached only through the fallback.
         */
        GENERIC(R.drawable.router_model_generic);

        /**
         * Returned when the router type is null or is listed under no constant.
         */
        private static final RouterTypeResources FALLBACK_RESOURCES = GENERIC;

        private final int modelIconResource;
        private final RouterType[] routerTypes;

        /**
         * The varargs let GENERIC pass no types, which gives it an empty array.
         */
        RouterTypeResources(int modelIconResource, RouterType... routerTypes) {
            this.modelIconResource = modelIconResource;
            this.routerTypes = routerTypes;
        }

        public static RouterTypeResources getRouterTypeResourceForRouterType(RouterType routerType) {
            // Searches constants in declaration order and, within each, its listed types; example:
            // TURRIS_OMNIA_01_2G misses TURRIS and matches OMNIA.
            for (RouterTypeResources resources : values()) {
                for (RouterType type : resources.routerTypes) {
                    if (type == routerType) {
                        return resources;
                    }
                }
            }
            // Also reached for a null routerType, since no listed type is null.
            return FALLBACK_RESOURCES;
        }

        public int getModelIconResource() {
            return modelIconResource;
        }
    }

    /**
     * Formatter of the router's local time, in the device's locale.
     */
    private DateTimeFormatter localTimeFormatter;

    private ImageView modelImageView;
    /**
     * Assigned in onCreateView, so updates are only applied while isAdded holds after the view
     * exists.
     */
    private TextView modelTextView, hostNameTextView, kernelVersionTextView, osVersionTextView, localTimeTextView;

    /**
     * The model is shown as the reported board name beside the icon of its RouterType.
     *
     * @param routerExtendedInfo Router extended information.
     */
    private void updateExtendedInfo(@NonNull RouterExtendedInfoFactoryData.RouterExtendedInfo routerExtendedInfo) {
        // Updates are posted to the UI thread and may run after the fragment is detached.
        if (isAdded()) {
            // The board name is turned into a RouterType and then into an icon, so an unrecognised
            // board still shows the generic icon.
            modelImageView.setImageResource(RouterTypeResources.getRouterTypeResourceForRouterType(
                    RouterType.getRouterTypeForModelId(routerExtendedInfo.getBoardName())).getModelIconResource());
            modelTextView.setText(routerExtendedInfo.getBoardName());
            hostNameTextView.setText(routerExtendedInfo.getHostName());
            kernelVersionTextView.setText(routerExtendedInfo.getKernelVersion());
            osVersionTextView.setText(routerExtendedInfo.getTurrisOsVersion());
            // The local time is already in milliseconds.
            localTimeTextView.setText(new DateTime(routerExtendedInfo.getLocalTime()).toString(localTimeFormatter));
        }
    }

    @Subscribe
    public void handleRouterExtendedInfoData(RouterExtendedInfoFactoryData.RouterExtendedInfo routerExtendedInfo) {
        // The sticky replay in onActivityCreated passes null when nothing has been posted yet.
        if (routerExtendedInfo != null) {
            // Subscriber calls may come from a posting thread that is not the UI thread, so the
            // view update is moved onto it.
            getActivity().runOnUiThread(() -> updateExtendedInfo(routerExtendedInfo));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        /* Register to EventBus. */
        ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        /* Unregister from EventBus. */
        ((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The subscriber is not declared sticky, so registering does not replay the last event;
        // this manual read fills the views from it instead.
        super.onActivityCreated(savedInstanceState);
        /* Check if EventBus has some data, if so update views. */
        handleRouterExtendedInfoData(((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().
                getStickyEvent(RouterExtendedInfoFactoryData.RouterExtendedInfo.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created before the views and reused for every update, in the current locale of the
        // context.
        localTimeFormatter = DateTimeFormat.mediumDateTime().withLocale(Utility.getCurrentLocale(getContext()));

        /* Prepare fragment view. */
        View fragmentView = inflater.inflate(R.layout.router_info_fragment_general, container, false);
        modelImageView = (ImageView) fragmentView.findViewById(R.id.router_info_model_icon);
        modelTextView = (TextView) fragmentView.findViewById(R.id.router_info_model);
        hostNameTextView = (TextView) fragmentView.findViewById(R.id.router_info_host_name);
        kernelVersionTextView = (TextView) fragmentView.findViewById(R.id.router_info_kernel_version);
        osVersionTextView = (TextView) fragmentView.findViewById(R.id.router_info_os_version);
        localTimeTextView = (TextView) fragmentView.findViewById(R.id.router_info_local_time);
        return fragmentView;
    }
}
