/*
 * Base fragment that shows details of one router interface, picked by the name passed in its
 * arguments and kept when the fragment is recreated. onCreate reads that name from the saved state
 * or the arguments. onActivityCreated then fills the view once from the sticky InterfaceListItem[]
 * event on the application's event bus. While resumed, the fragment is registered on that bus, so
 * each new array posted there refreshes it. Subclasses supply only updateView, which runs on the
 * UI thread with the item whose name matches.
 */
package cz.selteza.turris.main.interfaces;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.container.InterfaceListItemFactoryData.InterfaceListItem;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

import org.greenrobot.eventbus.Subscribe;

public abstract class AbstractInterfaceFragment extends Fragment {

    /**
     * Key that holds the interface name, both in the creation arguments and in the saved instance
     * state.
     */
    protected static final String INTERFACE_NAME_BUNDLE_KEY = "interface_name";
    private String interfaceName;
    private static void logNewInstanceError(final Class clazz, final Exception ex) {
        TurrisLog.error(clazz, "Cannot create new instance of class: " + clazz, ex);
    }
    /**
     * Creates the subclass through its public no-argument constructor and stores the name in its
     * arguments. If reflection fails, the error is logged and null is returned, so callers must
     * check the result.
     */
    public static <T extends AbstractInterfaceFragment> T newInstance(final Class<T> clazz, final String interfaceName) {
        T f = null;
        try {
            f = clazz.newInstance();
            Bundle args = new Bundle();
            args.putString(INTERFACE_NAME_BUNDLE_KEY, interfaceName);
            f.setArguments(args);
        } catch (java.lang.InstantiationException ex) {
            logNewInstanceError(clazz, ex);
        } catch (IllegalAccessException iae) {
            logNewInstanceError(clazz, iae);
        }
        return f;
    }

    protected abstract void updateView(InterfaceListItem interfaceListItem);
    private void updateViewInUIThread(final InterfaceListItem interfaceListItem) {
        getActivity().runOnUiThread(() -> updateView(interfaceListItem));
    }
    /**
     * Uses the first item whose name equals interfaceName and stops there; a null array or name
     * does nothing. Bus events pass contextInUI true, so a hidden fragment is skipped. The first
     * fill passes false so it runs before the fragment is visible.
     */
    private void updateUIForInterfaceName(final InterfaceListItem[] interfaceListItems, final String interfaceName, final boolean contextInUI) {
        if (interfaceListItems != null && interfaceName != null) {
            for (final InterfaceListItem interfaceListItem : interfaceListItems) {
                if (interfaceName.equals(interfaceListItem.getName())) {
                    if (!contextInUI || isVisible()) {
                        updateViewInUIThread(interfaceListItem);
                    }
                    break;
                }
            }
        }
    }
    protected String getInterfaceName() {
        return interfaceName;
    }

    /**
     * Delivered only between onResume and onPause, on the thread that posts the array, which is
     * why the update goes through runOnUiThread.
     */
    @Subscribe
    public void handleRouterMoreInfoChange(final InterfaceListItem[] interfaceListItems) {
        updateUIForInterfaceName(interfaceListItems, getInterfaceName(), true);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getStickyEvent gives the last posted array, or null if none was posted, which the helper
        // ignores. The cast requires the host activity to be an AbstractTurrisActivity.
        updateUIForInterfaceName(((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus().getStickyEvent(InterfaceListItem[].class), getInterfaceName(), false);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Activity recreated state
        if (savedInstanceState != null) {
            interfaceName = savedInstanceState.getString(INTERFACE_NAME_BUNDLE_KEY);
        } else {
            final Bundle args = getArguments();
            if(args != null) {
                interfaceName = args.getString(INTERFACE_NAME_BUNDLE_KEY);
            } else {
                TurrisLog.error(getClass(), "No interface name specified in bundle!");
            }
        }
    }

    /**
     * Registration is paired with onResume, so bus events reach the fragment only while it is in
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus().register(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putString(INTERFACE_NAME_BUNDLE_KEY, interfaceName);
    }

}
