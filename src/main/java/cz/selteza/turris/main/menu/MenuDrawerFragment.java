/*
 * Builds and maintains the app's navigation drawer. The drawer has a compact account header that
 * lists the registered router profiles, a fixed set of menu entries, and one extra entry for each
 * interface that is up while a router connection is live. State comes through the application's
 * event bus: the latest sticky connection, interface-list and menu-action events are read when the
 * view is set up or started, and live events arrive between onStart and onStop. The connection
 * flag decides which static entries are enabled and whether any entry is shown as selected. Header
 * callbacks activate, rename or delete routers, and profile events rebuild the header.
 */
package cz.selteza.turris.main.menu;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import cz.selteza.turris.R;
import cz.selteza.turris.RouterType;
import cz.selteza.turris.TurrisSettings;
import cz.selteza.turris.connectors.DataRefreshService.NetconfServiceConnectionEvent;
import cz.selteza.turris.connectors.container.InterfaceListItemFactoryData.InterfaceListItem;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.main.MainActivity;
import cz.selteza.turris.main.MainActivity.TurrisMenuActionEvent;
import cz.selteza.turris.main.interfaces.InterfaceInfoFragment;
import cz.selteza.turris.main.interfaces.InterfaceInfoFragmentStatistics;
import cz.selteza.turris.main.routerInfo.RouterInfoFragmentGeneral;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class MenuDrawerFragment extends Fragment {
	/**
	 * Passed to setSelection while disconnected so that no entry appears selected.
	 */
	private static final int MENU_DRAWER_NO_SELECTION_ID = -1;
	private static final String SELECTED_MENU_POSITION_BUNDLE_KEY = "selectedMenuPosition";
	private static final MainActivity.TurrisMenuDefinition INITIAL_MENU_ITEM = TurrisSettings.INITIAL_MENU_ITEM;

	/**
	 * Static, so it is shared by every instance; it is written only by the drawer listener as the
	 * drawer opens and closes.
	 */
	public static boolean isDrawerOpened = false;
	private MainActivity mainActivity;
	/**
	 * Starts false and changes only in refreshDrawerState, and only when a connection event
	 * carries a different value.
	 */
	private boolean connected;
	private Drawer menuDrawer;
	private AccountHeader menuAccountHeader;
	/**
	 * Maps the drawer identifiers of the current interface entries to their data, so they can be
	 * removed before new ones are added; null when the last add was refused.
	 */
	private LongSparseArray<InterfaceListItem> interfaces;
	/**
	 * Kept even while disconnected, but shown only when connected is true.
	 */
	private long selectedMenuId;
	/**
	 * Kept so the rename dialog layout can be inflated with this parent's layout parameters.
	 */
	private ViewGroup container;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.container = container;
		return inflater.inflate(R.layout.menudrawer_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
		mainActivity = (MainActivity) getActivity();
		prepareDrawer(bundle);
		// prepareDrawer has already run selectMenuItem; on a new instance connected is still false
		// there, so the restored or initial id only shows once a connection event sets connected.
		selectedMenuId = bundle != null ? bundle.getLong(SELECTED_MENU_POSITION_BUNDLE_KEY) : INITIAL_MENU_ITEM.getId();
		// Replays the last sticky connection and interface events, so the drawer reflects state
		// that was posted before this fragment subscribed.
		loadLastEvents();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(SELECTED_MENU_POSITION_BUNDLE_KEY, selectedMenuId);
		// Pairs with the withSavedInstance calls in prepareDrawer, which restore the drawer and
		// header.
		menuDrawer.saveInstanceState(outState);
		menuAccountHeader.saveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshDrawerState();
		// The handlers are plain @Subscribe methods, not sticky subscribers, so the last sticky
		// menu action is pulled by hand before registering.
		handleTurrisMenuActionEvent(mainActivity.getTurrisApplication().getEventBus().getStickyEvent(TurrisMenuActionEvent.class));
		mainActivity.getTurrisApplication().getEventBus().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Events posted while stopped are missed; onStart catches up through the sticky reads and
		// refreshDrawerState.
		mainActivity.getTurrisApplication().getEventBus().unregister(this);
	}

	private void loadLastEvents() {
		handleNetconfServiceConnectionEvent(mainActivity.getTurrisApplication().getEventBus().getStickyEvent(NetconfServiceConnectionEvent.class));
		handleInterfaceListItemsData(mainActivity.getTurrisApplication().getEventBus().getStickyEvent(InterfaceListItem[].class));
	}

	private void prepareDrawer(Bundle savedInstanceState) {
		// The anonymous subclass replays the last events each time the profile list is toggled.
		// While the list is shown, handlers skip their updates, so closing it brings the menu back
		// up to date.
		menuAccountHeader = new AccountHeaderBuilder() {
			@Override
			protected void toggleSelectionList(Context context) {
				super.toggleSelectionList(context);
				loadLastEvents();
			}
		}.withActivity(mainActivity)
			.addProfiles(prepareDrawerProfiles())
			.withSelectionListEnabledForSingleProfile(true)
			.withSavedInstance(savedInstanceState)
			.withProfileImagesVisible(true)
			.withOnlyMainProfileImageVisible(true)
			.withCompactStyle(true)
			.withOnAccountHeaderListener((view, profile, current) -> {
				// The tag is the RouterProfile attached in prepareDrawerProfiles. Returning false
				// leaves the header's default follow-up handling in place.
				RouterProfile routerProfile = (RouterProfile) ((ProfileDrawerItem) profile).getTag();
				routerProfile.setAsActive(mainActivity.getTurrisApplication(), true);
				return false;
			})
			.build();
		menuAccountHeader.getHeaderBackgroundView().setBackgroundResource(R.color.basic_blue_dark);

		// Clicks are handled by each item's own listener, so the drawer-wide listener just returns
		// false.
		menuDrawer = new DrawerBuilder().withActivity(mainActivity)
			.withToolbar((Toolbar) mainActivity.findViewById(R.id.toolbar))
			.withAccountHeader(menuAccountHeader)
			.withSavedInstance(savedInstanceState)
			.withDrawerItems(prepareDrawerTurrisMenu())
			.withOnDrawerItemClickListener((view, position, drawerItem) -> false)
			.withOnDrawerListener(new Drawer.OnDrawerListener() {
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
					// no action needed
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					isDrawerOpened = true;
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					isDrawerOpened = false;
				}
			}).build();

		// Applies the initial enabled state, the menu selection and the active profile to the
		// freshly built drawer.
		enableDrawerTurrisMenu(connected);
		selectMenuItem();
		selectProfileItem();
	}

	private IProfile[] prepareDrawerProfiles() {
		// Builds one header item per registered router. The identifier is the router id, so
		// setActiveProfile can find the item by id. The icon comes from mapping the board name to
		// a router type.
		List<RouterProfile> routerProfiles = RouterProfile.getAllRegisteredRouters();
		ProfileDrawerItem[] profileItems = new ProfileDrawerItem[routerProfiles.size()];
		for (int i = 0; i < routerProfiles.size(); i++) {
			final RouterProfile profile = routerProfiles.get(i);
			ProfileDrawerItem item = new ProfileDrawerItem() {
				@Override
				public int getLayoutRes() {
					return R.layout.menu_drawer_turris_item;
				}
			}
				.withIdentifier(profile.getId())
				.withName(profile.getName())
				.withEmail(profile.getHostName())
				.withNameShown(true)
				.withTag(profile)
				.withIcon(RouterInfoFragmentGeneral.RouterTypeResources.getRouterTypeResourceForRouterType(
					RouterType.getRouterTypeForModelId(profile.getBoardName())).getModelIconResource())
				.withPostOnBindViewListener((boundItem, view) -> {
					// Runs on every bind, so the buttons are re-wired and re-tinted to match the
					// item's current selection.
					ImageButton editButton = (ImageButton) view.findViewById(R.id.menu_drawer_profile_edit);
					ImageButton deleteButton = (ImageButton) view.findViewById(R.id.menu_drawer_profile_delete);

					editButton.setOnClickListener(imageButton -> showEditRouterProfileDialog(profile));
					deleteButton.setOnClickListener(imageButton -> showDeleteRouterProfileDialog(profile));

					boolean selected = boundItem.isSelected();
					setColorFilterToProfileItemIcon(selected, editButton);
					setColorFilterToProfileItemIcon(selected, deleteButton);
				});
			profileItems[i] = item;
		}
		return profileItems;
	}

	private List<IDrawerItem> prepareDrawerTurrisMenu() {
		List<IDrawerItem> drawerMenuItems = new ArrayList<>();

		// Builds one item per menu definition in enum order, using the definition id as the drawer
		// identifier; a click switches through the definition and returns true to mark it handled.
		for (MainActivity.TurrisMenuDefinition menuDefinition : MainActivity.TurrisMenuDefinition.values()) {
			PrimaryDrawerItem drawerMenuItem = new PrimaryDrawerItem()
				.withIdentifier(menuDefinition.getId())
				.withName(getString(menuDefinition.getMenuTitleId()))
				.withSelectable(menuDefinition.isSelectable())
				.withOnDrawerItemClickListener((view, position, drawerItem) -> {
					menuDefinition.switchToItem(mainActivity);
					return true;
				});

			drawerMenuItems.add(drawerMenuItem);
		}

		// Interface entries are later appended with addItem, so they appear after this divider.
		drawerMenuItems.add(new DividerDrawerItem());

		return drawerMenuItems;
	}

	private void refreshDrawerState() {
		// Reads the current sticky connection event; it may be null, which keeps the present
		// state.
		refreshDrawerState(((AbstractTurrisActivity) getActivity()).getTurrisApplication().getEventBus().getStickyEvent(NetconfServiceConnectionEvent.class));
	}

	private void refreshDrawerState(NetconfServiceConnectionEvent event) {
		// The profile list is rebuilt on every call, even while the selection list is shown.
		refreshRouterProfiles();

		// Menu changes are skipped while the header's profile list replaces the menu; toggling the
		// list replays them.
		if (!menuAccountHeader.isSelectionListShown()) {
			boolean oldConnected = connected;
			// Example: connected is false and the event says true, so connected becomes true,
			// disabling entries are enabled, and the stored selection reappears.
			boolean newConnected = event != null ? event.isConnected() : oldConnected;

			if (newConnected != oldConnected) {
				connected = newConnected;

				if (!newConnected) {
					// connected is already false here, so clearing passes through an empty map,
					// removes the old entries, and addMenuInterfaces refuses to add, which leaves
					// interfaces null.
					refreshDrawerInterfaces(null);
				}

				enableDrawerTurrisMenu(newConnected);
			}
		}
	}

	private void enableDrawerTurrisMenu(boolean enable) {
		for (MainActivity.TurrisMenuDefinition menuDefinition : MainActivity.TurrisMenuDefinition.values()) {
			IDrawerItem drawerItem = menuDrawer.getDrawerItem(menuDefinition.getId());
			// Only definitions marked as disabling are toggled; an identifier missing from the
			// drawer yields null and is skipped.
			if (menuDefinition.isDisabling() && drawerItem != null) {
				drawerItem.withEnabled(enable);
				menuDrawer.updateItem(drawerItem);
			}
		}
		// Reselects because a change in connected switches between the stored id and no selection.
		selectMenuItem();
	}

	private void selectMenuItem() {
		menuDrawer.setSelection(connected ? selectedMenuId : MENU_DRAWER_NO_SELECTION_ID, false);
	}

	private void removeMenuInterfaces(LongSparseArray<InterfaceListItem> interfaces) {
		if (interfaces != null) {
			for (int i = 0; i < interfaces.size(); i++) {
				// The keys are the drawer identifiers given to the items in refreshInterfacesMap.
				menuDrawer.removeItem(interfaces.keyAt(i));
			}
		}
	}

	private boolean addMenuInterfaces(LongSparseArray<InterfaceListItem> interfaces) {
		// Returning false tells refreshDrawerInterfaces that nothing was added, so it stores null.
		if (!connected || interfaces == null) {
			return false;
		}

		for (int i = 0; i < interfaces.size(); i++) {
			long identifier = interfaces.keyAt(i);
			final InterfaceListItem interfaceItem = interfaces.get(identifier);
			// Interfaces that are down keep their map id but get no entry; removing that id later
			// finds no item.
			if (interfaceItem.isUp()) {
				PrimaryDrawerItem menuItem = new PrimaryDrawerItem()
					.withIdentifier(identifier)
					.withName(interfaceItem.getName())
					.withSelectable(true)
					.withOnDrawerItemClickListener((view, position, drawerItem) -> {
						// Posted as sticky: handleTurrisMenuActionEvent then stores this
						// identifier as the selection, and onStart re-reads it later.
						mainActivity.getTurrisApplication().getEventBus().postSticky(
							new TurrisMenuActionEvent(identifier, InterfaceInfoFragment.newInstance(interfaceItem.getName(), interfaceItem.getType())));
						return true;
					});
				// The icon is optional; a null resource leaves the item without an icon.
				Integer menuIconResource = InterfaceInfoFragmentStatistics.MenuInterfaceType.getMenuInterfaceTypeForInterfaceType(interfaceItem.getType())
					.getInterfaceIconId();
				if (menuIconResource != null) {
					menuItem.withIcon(menuIconResource.intValue());
				}

				menuDrawer.addItem(menuItem);
			}
		}

		// Reselects so that a stored interface id shows as selected once its entry exists again.
		selectMenuItem();

		return true;
	}

	private void refreshDrawerInterfaces(InterfaceListItem[] interfacesArray) {
		if (!menuAccountHeader.isSelectionListShown()) {
			LongSparseArray<InterfaceListItem> newInterfaces = refreshInterfacesMap(interfacesArray);
			// Entries are rebuilt only when the map changed, which avoids needless removal and
			// re-adding.
			if (!Utility.equalsLongSparseArrays(newInterfaces, interfaces)) {
				removeMenuInterfaces(interfaces);
				if (addMenuInterfaces(newInterfaces)) {
					interfaces = newInterfaces;
				} else {
					interfaces = null;
				}
			}
		}
	}

	// Interface items get identifiers following the highest static menu identifier
	private LongSparseArray<InterfaceListItem> refreshInterfacesMap(InterfaceListItem[] interfacesArray) {
		LongSparseArray<InterfaceListItem> newInterfaces = new LongSparseArray<>();
		if (interfacesArray != null) {
			// Example: if the highest static id is 10, three interfaces get ids 11, 12 and 13. Ids
			// follow array order, so an interface that moves in the array gets a new id.
			long id = MainActivity.TurrisMenuDefinition.getMaxId();
			for (InterfaceListItem interfaceItem : interfacesArray) {
				newInterfaces.put(++id, interfaceItem);
			}
		}
		return newInterfaces;
	}

	/**
	 * Clears and repopulates the header, then reselects the active router, because clearing drops
	 * the current selection.
	 */
	private void refreshRouterProfiles() {
		menuAccountHeader.clear();
		menuAccountHeader.addProfiles(prepareDrawerProfiles());
		selectProfileItem();
	}

	private void selectProfileItem() {
		// Null when no router is active, in which case the header keeps whatever it shows.
		@Nullable RouterProfile activeRouterProfile = RouterProfile.getActiveRouter(getContext());
		if (activeRouterProfile != null) {
			menuAccountHeader.setActiveProfile(activeRouterProfile.getId().longValue());
		}
	}

	private void setColorFilterToProfileItemIcon(boolean selected, ImageButton imageView) {
		imageView.setColorFilter(selected ? ContextCompat.getColor(getContext(), R.color.menu_drawer_profile_edit_selected) :
			ContextCompat.getColor(getContext(), R.color.menu_drawer_profile_edit_unselected));
	}

	private void showDeleteRouterProfileDialog(RouterProfile routerProfile) {
		AlertDialog.Builder profileDeleteDialogBuilder = new AlertDialog.Builder(getActivity());
		profileDeleteDialogBuilder
			.setMessage(getString(R.string.delete_profile_confirm_message, routerProfile.getName()))
			.setPositiveButton(R.string.delete_button, (dialog, id) -> routerProfile.delete(mainActivity.getTurrisApplication()))
			.setNegativeButton(R.string.cancel_button, (dialog, which) -> {
			}); //Just close dialog
		profileDeleteDialogBuilder.show();
	}

	private void showEditRouterProfileDialog(RouterProfile routerProfile) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Passing attachToRoot false uses container only for layout parameters; the view is
		// attached by the dialog.
		View view = inflater.inflate(R.layout.edit_profile_dialog_fragment, container, false);
		EditText nameEditText = (EditText) view.findViewById(R.id.edit_profile_name);
		nameEditText.setText(routerProfile.getName());

		AlertDialog.Builder profileRenameDialogBuilder = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.edit_profile_dialog_title)
			.setCancelable(false)
			.setPositiveButton(R.string.confirm_button, (dialog, id) -> {
				String newName = nameEditText.getText().toString().trim();

				// Compares the trimmed text, so an unchanged name, even with extra spaces,
				// triggers no rename.
				if (!routerProfile.getName().equals(newName)) {
					routerProfile.rename(mainActivity.getTurrisApplication(), newName);
				}
			}).setNegativeButton(R.string.cancel_button, (dialog, id) -> dialog.dismiss());
		profileRenameDialogBuilder.setView(view);
		AlertDialog profileRenameDialog = profileRenameDialogBuilder.create();
		// Returning true for back consumes the key after dismissing; other keys pass on.
		profileRenameDialog.setOnKeyListener((dialog, keyCode, event) -> {    // Explicitly dismiss on back key press
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				profileRenameDialog.dismiss();
			}
			return keyCode == KeyEvent.KEYCODE_BACK;
		});

		// The listener is added after setText, so the prefilled name does not run it before the
		// dialog is shown, when the button would not exist yet.
		nameEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String newProfileName = s.toString().trim();
				// Validation order: a name that is empty after trimming is an error; a changed
				// name already used by another router is an error; otherwise the button is
				// enabled.
				if (Utility.isStringEmpty(newProfileName)) {
					nameTextError(R.string.edit_profile_dialog_error_empty);
				} else {
					if ((!newProfileName.equals(routerProfile.getName()) && RouterProfile.existsRouterWithName(newProfileName))) {
						nameTextError(R.string.edit_profile_dialog_error_exists);
					} else {
						profileRenameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			private void nameTextError(int errorResId) {
				nameEditText.setError(getString(errorResId));
				profileRenameDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});

		Window window = profileRenameDialog.getWindow();
		if (window != null) {
			// Asks for the soft keyboard to show as the dialog opens.
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		profileRenameDialog.show();
	}

	@Subscribe
	public void handleNetconfServiceConnectionEvent(final NetconfServiceConnectionEvent event) {
		// Events may be posted from another thread, so drawer changes are moved to the UI thread.
		mainActivity.runOnUiThread(() -> refreshDrawerState(event));
	}

	@Subscribe
	public void handleInterfaceListItemsData(final InterfaceListItem[] interfacesArray) {
		mainActivity.runOnUiThread(() -> refreshDrawerInterfaces(interfacesArray));
	}

	@Subscribe
	public void handleTurrisMenuActionEvent(final TurrisMenuActionEvent event) {
		// getStickyEvent returns null when nothing has been posted, as the onStart call can pass.
		if (event != null) {
			mainActivity.runOnUiThread(() -> {
				// Ignored while the profile list is shown.
				if (!menuAccountHeader.isSelectionListShown()) {
					selectedMenuId = event.getId();
					selectMenuItem();
				}
			});
		}
	}

	@Subscribe
	public void handleRouterProfileActiveEvent(final RouterProfile.RouterProfileActiveEvent event) {
		mainActivity.runOnUiThread(() -> {
			if (!menuAccountHeader.isSelectionListShown()) {
				RouterProfile routerProfile = event.getActiveRouterProfile();
				if (routerProfile != null) {
					// Null active profile leaves the header unchanged.
					menuAccountHeader.setActiveProfile(routerProfile.getId().longValue());
				}
			}
		});
	}

	@Subscribe
	public void handleRouterProfileDeletedEvent(final RouterProfile.RouterProfileDeletedEvent event) {
		// Unlike the handlers above, this one rebuilds the header on the posting thread.
		refreshRouterProfiles();
	}

	@Subscribe
	public void handleRouterProfileRenamedEvent(final RouterProfile.RouterProfileRenamedEvent event) {
		refreshRouterProfiles();
	}

	@Subscribe
	public void handleMenuDrawerActionEvent(final MenuDrawerActionEvent event) {
		if (event != null) {
			// Acts only when the requested state differs from the drawer's current one.
			if (!event.isDrawerOpened() && menuDrawer.isDrawerOpen()) {
				menuDrawer.closeDrawer();
			} else if (event.isDrawerOpened() && !menuDrawer.isDrawerOpen()) {
				menuDrawer.openDrawer();
			}
		}
	}

	/**
	 * Posted on the event bus to request that the drawer open or close; the outer class can read
	 * the private getter.
	 */
	public static class MenuDrawerActionEvent {
		private final boolean drawerOpened;

		public MenuDrawerActionEvent(boolean drawerOpened) {
			this.drawerOpened = drawerOpened;
		}

		private boolean isDrawerOpened() {
			return drawerOpened;
		}
	}
}
