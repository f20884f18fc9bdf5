/*
 * Hosts the main screen for one router profile and routes most work through the application's
 * event bus. On creation it picks a profile in this order: the id from the launching intent, then
 * the stored active router, then the last registered one. When none exists it opens the intro and
 * finishes. Menu choices post sticky TurrisMenuActionEvents, which this activity turns into
 * fragment swaps inside main_scrollview, while connection events enable or disable toolbar items.
 * It subscribes in onCreate, onStart and onNewIntent and unsubscribes in onStop and onDestroy,
 * with guards so repeated calls do nothing. Back presses walk a fixed priority chain.
 */
package cz.selteza.turris.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import cz.selteza.turris.R;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.TurrisSettings;
import cz.selteza.turris.about.AboutActivity;
import cz.selteza.turris.connectors.DataRefreshService;
import cz.selteza.turris.connectors.NetconfControl;
import cz.selteza.turris.connectors.event.NetconfCommandEvent;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.intro.IntroActivity;
import cz.selteza.turris.main.menu.MenuDrawerFragment;
import cz.selteza.turris.main.messages.MessagesFragment;
import cz.selteza.turris.main.routerInfo.RouterInfoFragment;
import cz.selteza.turris.notification.NotificationUtility;
import cz.selteza.turris.scanner.ScannerActivity;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractNetconfServiceActivity;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

import org.greenrobot.eventbus.Subscribe;

public class MainActivity
		extends AbstractNetconfServiceActivity {
	/**
	 * Intent extra holding the id of the router profile to show; read by onCreate and onNewIntent.
	 */
	public static final String ACTIVE_ROUTER_ID_KEY = "active_router_id";

	private Toolbar toolbar;
	/**
	 * Kept from onCreateOptionsMenu so that connection events can change item states later; null
	 * until the menu exists.
	 */
	private Menu toolbarMenu;

	/**
	 * Returns true only for a non-null profile, which is then activated and shown on the initial
	 * screen when goToInitialScreen is set.
	 */
	private boolean checkLoadedRouter(RouterProfile routerProfile, boolean goToInitialScreen) {
		if (routerProfile != null) {
			// Passes true so the found profile is also marked active, not only displayed.
			switchActiveRouter(routerProfile, goToInitialScreen, true);
			return true;
		}
		return false;
	}

	private Long getActiveRouterIdFromIntent(final Intent intent) {
		if (intent == null) {
			return null;
		}
		// A missing extra yields -1, boxed, so callers get null only for a null intent.
		return intent.getLongExtra(ACTIVE_ROUTER_ID_KEY, -1);
	}

	private void loadActiveRouter(Long requiredRouterId, boolean goToInitialScreen) {
		// && short-circuits, so the lookups stop at the first non-null profile: intent id, then
		// stored active router, then last registered router.
		if (!checkLoadedRouter(RouterProfile.getRegisteredRouterWithId(requiredRouterId), goToInitialScreen)
				&& !checkLoadedRouter(RouterProfile.getActiveRouter(this), goToInitialScreen)
				&& !checkLoadedRouter(RouterProfile.getLastRegisteredRouter(), goToInitialScreen)) {
			TurrisLog.info(getClass(), "NO LAST ROUTER FOUND -> STARTING INTRO");
			// With no profile at all, the intro takes over and this activity finishes; the intro
			// leads on to the scanner when it finishes.
			startActivity(new Intent(this, IntroActivity.class));
			finish();
		} else {
			TurrisLog.info(getClass(), "LOADED ACTIVE ROUTER");
		}
	}

	private void loadActiveRouterData(final RouterProfile activeRouterProfile, final boolean goToInitialScreen, final boolean activateDisplayedRouter) {
		if (activeRouterProfile != null) {
			if (activateDisplayedRouter) {
				// Skipped for RouterProfileActiveEvent, whose handler passes false because the
				// event already reports this profile as active.
				activeRouterProfile.setAsActive(getTurrisApplication(), goToInitialScreen);
			}
			setToolbarActiveRouterName();
			if (goToInitialScreen) {
				TurrisSettings.INITIAL_MENU_ITEM.switchToItem(this);
			}
			// Posted sticky, so the latest reconnect command stays stored on the bus after it is
			// delivered.
			getTurrisApplication().getEventBus().postSticky(new NetconfCommandEvent(DataRefreshService.NetConfServiceCommand.RECONNECT));
		}
	}

	private void prepareToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	private void refreshToolbarMenu() {
		refreshToolbarMenu(getTurrisApplication().getEventBus().getStickyEvent(DataRefreshService.NetconfServiceConnectionEvent.class));
	}

	private void refreshToolbarMenu(final DataRefreshService.NetconfServiceConnectionEvent connectionEvent) {
		// No sticky connection event yet counts as disconnected.
		refreshToolbarMenu(connectionEvent != null ? connectionEvent.isConnected() : false);
	}

	private void refreshToolbarMenu(final boolean netConfServiceIsConnected) {
		for (ToolbarMenuDefinition turrisMenuDefinition : ToolbarMenuDefinition.values()) {
			if (toolbarMenu != null) {
				MenuItem menuItem = toolbarMenu.findItem(turrisMenuDefinition.id);
				if (menuItem != null) {
					// Items flagged disabling (currently RESTART) are enabled only while
					// connected, and all other items stay enabled. Before onCreateOptionsMenu
					// runs, toolbarMenu is null and nothing changes.
					menuItem.setEnabled(turrisMenuDefinition.disabling ? netConfServiceIsConnected : true);
				}
			}
		}
	}

	private void registerEventBus() {
		// greenrobot EventBus throws when a subscriber registers twice, and this method runs from
		// onCreate, onStart and onNewIntent, so the check is required.
		if (!getTurrisApplication().getEventBus().isRegistered(this)) {
			getTurrisApplication().getEventBus().register(this);
		}
	}

	private void setToolbarActiveRouterName() {
		final RouterProfile activeRouterProfile = RouterProfile.getActiveRouter(this);
		if (toolbar != null && activeRouterProfile != null) {
			toolbar.setTitle(activeRouterProfile.getName() + " (" + activeRouterProfile.getHostName() + ")");
		}
	}

	private void showFragmentInMainView(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace removes whatever fragment the container held, so only one menu screen is shown
		// at a time.
		transaction.replace(R.id.main_scrollview, fragment);
		transaction.commit();
	}

	private void switchActiveRouter(final RouterProfile activeRouterProfile, final boolean goToInitialScreen, final boolean activateDisplayedRouter) {
		if (activeRouterProfile != null) {
			loadActiveRouterData(activeRouterProfile, goToInitialScreen, activateDisplayedRouter);
		} else {
			//no profile given, fall back to the active or last registered router
			loadActiveRouter(null, true);
		}
	}

	private boolean trySwitchToInitialMenu(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// A restored activity gets its fragments back from the saved state, so no switch is
			// posted.
			return false;
		}
		TurrisSettings.INITIAL_MENU_ITEM.switchToItem(this);
		return true;
	}

	private boolean trySwitchToIntentMenuCommand(final Intent intent) {
		if (intent == null) {
			return false;
		} else {
			// A missing extra gives -1, which matches no definition; the lookup logs an error and
			// returns null, and this method reports false.
			long turrisMenuDefinitionId = intent.getLongExtra(TurrisMenuDefinition.MENU_DEFINITION_KEY, -1);
			TurrisMenuDefinition turrisMenuDefinition = TurrisMenuDefinition.getTurrisMenuDefinitionForId(turrisMenuDefinitionId);
			if (turrisMenuDefinition == null) {
				return false;
			} else {
				turrisMenuDefinition.switchToItem(this);
				return true;
			}
		}
	}

	private void unregisterEventBus() {
		if (getTurrisApplication().getEventBus().isRegistered(this)) {
			getTurrisApplication().getEventBus().unregister(this);
		}
	}

	@Subscribe
	public void handleNetconfErrorEvent(final DataRefreshService.NetconfErrorEvent serviceError) {
		// Subscribers use the default delivery mode, so events arrive on the posting thread; the
		// snackbar is therefore shown on the main thread.
		runOnUiThread(() ->
				Utility.SnackbarNotification.ERROR.showSnackbar(
						getApplicationContext(),
						findViewById(R.id.main_layout),
						getString(R.string.error) + serviceError.getMessage(),
						getClass()
				).show());
	}

	@Subscribe
	public void handleNetconfServiceConnectionEvent(final DataRefreshService.NetconfServiceConnectionEvent connectionEvent) {
		runOnUiThread(() -> refreshToolbarMenu(connectionEvent));
	}

	@Subscribe
	public void handleRouterProfileActiveEvent(final RouterProfile.RouterProfileActiveEvent activeEvent) {
		// Passes false so the profile is displayed without calling setAsActive again.
		switchActiveRouter(activeEvent.getActiveRouterProfile(), activeEvent.isGoToInitialScreen(), false);
	}

	@Subscribe
	public void handleRouterProfileDeletedEvent(final RouterProfile.RouterProfileDeletedEvent deletedEvent) {
		//if displayed router was deleted, reload active router
		loadActiveRouter(null, true);
	}

	@Subscribe
	public void handleRouterProfileRenamedEvent(final RouterProfile.RouterProfileRenamedEvent renamedEvent) {
		setToolbarActiveRouterName();
		// Refreshes the notification for the renamed profile's id as well as the toolbar title.
		NotificationUtility.updateNotification(this, renamedEvent.getRouterProfile().getId());
	}

	@Subscribe
	public void handleShowInfoFragmentControlEvent(final MainActivity.TurrisMenuActionEvent turrisMenuActionEvent) {
		runOnUiThread(() -> {
			final Fragment menuFragment = turrisMenuActionEvent.getFragment();
			// getFragment returns null when it cannot create the fragment; such events are ignored
			// and activeMenu stays unchanged.
			if (menuFragment != null) {
				showFragmentInMainView(menuFragment);
				// activeMenu drives isSelected, which the back-button chain uses to decide whether
				// to go back to the initial screen.
				TurrisMenuDefinition.activeMenu = TurrisMenuDefinition.getTurrisMenuDefinitionForId(turrisMenuActionEvent.getId());
			}
		});
	}

	@Override
	public void onBackPressed() {
		BackButtonPriorityDefinition.backButtonPressed(this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The toolbar must exist before the router is loaded, because loading writes the toolbar
		// title.
		prepareToolbar();

		// Registration must come before loadActiveRouter and the menu switches below: the handlers
		// are not sticky subscribers, so events posted before registration would never reach them.
		registerEventBus();
		// a restored activity keeps the screen it showed
		loadActiveRouter(getActiveRouterIdFromIntent(getIntent()), savedInstanceState == null);

		// A menu command in the intent wins; otherwise only a fresh start goes to the initial menu
		// item.
		if (!trySwitchToIntentMenuCommand(getIntent())) {
			trySwitchToInitialMenu(savedInstanceState);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.toolbarMenu = menu;

		//set menu entries
		for (ToolbarMenuDefinition turrisMenuDefinition : ToolbarMenuDefinition.values()) {
			// The enum id becomes the MenuItem id, which onOptionsItemSelected maps back; the
			// ordinal sets the display order.
			final MenuItem menuItem = menu.add(Menu.NONE, turrisMenuDefinition.id, turrisMenuDefinition.ordinal(), turrisMenuDefinition.menuTitleId);
			menuItem.setShowAsAction(turrisMenuDefinition.showAsAction);
		}

		// Applies the current connection state at once instead of waiting for the next connection
		// event.
		refreshToolbarMenu();
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The guard makes this do nothing when onStop has already unregistered.
		unregisterEventBus();
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		registerEventBus();
		// On a reused instance, a router id in the new intent is made active without jumping to
		// the initial screen, and then any menu command is applied.
		RouterProfile activeRouter = RouterProfile.getRegisteredRouterWithId(getActiveRouterIdFromIntent(intent));
		if (activeRouter != null) {
			activeRouter.setAsActive(getTurrisApplication(), false); //do not go to initial screen
		}
		trySwitchToIntentMenuCommand(intent);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		ToolbarMenuDefinition turrisMenuDefinition = ToolbarMenuDefinition.getTurrisMenuDefinitionForId(item.getItemId());
		if (turrisMenuDefinition != null) {
			turrisMenuDefinition.itemAction(this);
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		setToolbarActiveRouterName();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reads the sticky connection event to catch up on changes made while the activity was
		// stopped and unsubscribed.
		refreshToolbarMenu();
		registerEventBus();
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterEventBus();
	}

	/**
	 * Back-press handlers are tried in declaration order until one returns true; CLOSE_APP always
	 * returns true, so it must stay last.
	 */
	private enum BackButtonPriorityDefinition {
		CLOSE_MENU_DRAWER {
			@Override
			protected boolean doAction(final MainActivity mainActivity) {
				if (MenuDrawerFragment.isDrawerOpened) {
					// Closes the drawer by posting an event instead of calling the drawer fragment
					// directly.
					mainActivity.getTurrisApplication().getEventBus().post(new MenuDrawerFragment.MenuDrawerActionEvent(false));
					return true;
				}
				return false;
			}
		},
		GO_TO_INITIAL_SCREEN {
			@Override
			protected boolean doAction(final MainActivity mainActivity) {
				if (!TurrisSettings.INITIAL_MENU_ITEM.isSelected()) {
					TurrisSettings.INITIAL_MENU_ITEM.switchToItem(mainActivity);
					return true;
				}
				return false;
			}
		},
		CLOSE_APP {
			@Override
			protected boolean doAction(final MainActivity mainActivity) {
				mainActivity.finish();
				return true;
			}
		};

		protected abstract boolean doAction(MainActivity mainActivity);

		private static void backButtonPressed(final MainActivity mainActivity) {
			// Example: drawer closed and a non-initial item shown. CLOSE_MENU_DRAWER returns
			// false, and GO_TO_INITIAL_SCREEN switches and ends the loop. Once the swap has
			// updated activeMenu, a second press reaches CLOSE_APP.
			for (BackButtonPriorityDefinition backButtonPriorityDefinition : BackButtonPriorityDefinition.values()) {
				if (backButtonPriorityDefinition.doAction(mainActivity)) {
					break;
				}
			}
		}
	}

	/**
	 * Toolbar actions; each id must be unique because it doubles as the MenuItem id.
	 */
	public enum ToolbarMenuDefinition {
		/**
		 * With disabling set, the item is enabled only while connected.
		 */
		NEW_ROUTER(1, R.string.new_router, Menu.NONE, false) {
			@Override
			public void itemAction(final AbstractTurrisActivity activity) {
				activity.startActivity(new Intent(activity, ScannerActivity.class));
				// Finishing means that leaving the scanner does not bring back this instance.
				activity.finish();
			}
		},
		RESTART(2, R.string.restart, Menu.NONE, true) {
			@Override
			public void itemAction(final AbstractTurrisActivity activity) {
				NetconfControl.reboot(activity, null);
			}
		},
		ABOUT(3, R.string.about_screen, Menu.NONE, false) {
			@Override
			public void itemAction(final AbstractTurrisActivity activity) {
				activity.startActivity(new Intent(activity, AboutActivity.class));
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
			}
		};

		private int id;
		private final int menuTitleId;
		private final int showAsAction;
		private boolean disabling;

		ToolbarMenuDefinition(int id, int menuTitleId, int showAsAction, boolean disabling) {
			this.id = id;
			this.menuTitleId = menuTitleId;
			this.showAsAction = showAsAction;
			this.disabling = disabling;
		}

		/**
		 * Linear search over the constants; an unknown id is logged and returns null.
		 */
		public static ToolbarMenuDefinition getTurrisMenuDefinitionForId(final long id) {
			for (ToolbarMenuDefinition definition : values()) {
				if (definition.id == id) {
					return definition;
				}
			}
			TurrisLog.error(TurrisMenuDefinition.class, "Cannot get ToolbarMenuDefinition for id: " + id);
			return null;
		}

		public abstract void itemAction(final AbstractTurrisActivity activity);
	}

	/**
	 * Carries the menu id along with the ready-made fragment so the handler can record which item
	 * is active.
	 */
	public static class TurrisMenuActionEvent {
		private final long id;
		private final Fragment fragment;

		public TurrisMenuActionEvent(final long id, final Fragment fragment) {
			this.id = id;
			this.fragment = fragment;
		}

		public Fragment getFragment() {
			return fragment;
		}

		public long getId() {
			return id;
		}
	}

	public enum TurrisMenuDefinition {
		EXTENDED_INFO(1, R.string.router_details, RouterInfoFragment.class, true, true),
		MESSAGES(2, R.string.messages, MessagesFragment.class, true, true);

		public static final String MENU_DEFINITION_KEY = "turris_menu_definition";
		/**
		 * Shared by all constants; set only by the fragment-swap handler and read by isSelected.
		 */
		private static TurrisMenuDefinition activeMenu;

		private int id;
		private final int menuTitleId;
		private Class<? extends Fragment> fragmentClass;
		private boolean disabling;
		private final boolean selectable;

		TurrisMenuDefinition(final int key, final int menuTitleId, final Class<? extends Fragment> fragmentClass, final boolean selectable, boolean disabling) {
			this.id = key;
			this.menuTitleId = menuTitleId;
			this.fragmentClass = fragmentClass;
			this.selectable = selectable;
			this.disabling = disabling;
		}

		public static long getMaxId() {
			// Returns the id of the last declared constant, which is the largest id only while ids
			// ascend in declaration order (currently 2).
			return values()[values().length - 1].getId();
		}

		public static TurrisMenuDefinition getTurrisMenuDefinitionForId(final long id) {
			return getTurrisMenuDefinitionForId(id, false);
		}

		public static TurrisMenuDefinition getTurrisMenuDefinitionForId(final long id, final boolean fixId) {
			for (TurrisMenuDefinition definition : values()) {
				if (definition.id == id) {
					return definition;
				}
			}
			TurrisLog.error(TurrisMenuDefinition.class, "Cannot get TurrisMenuDefinition for id: " + id);
			// With fixId, an unknown id falls back to the configured initial item instead of null.
			if (fixId) {
				TurrisLog.error(TurrisMenuDefinition.class, "using initial screen: " + TurrisSettings.INITIAL_MENU_ITEM);
				return TurrisSettings.INITIAL_MENU_ITEM;
			}
			return null;
		}

		public Fragment getFragment() {
			Fragment fragment = null;
			if (fragmentClass != null) {
				try {
					// Reflection needs an accessible no-argument constructor; a failure is logged
					// and yields null.
					fragment = fragmentClass.newInstance();
				} catch (InstantiationException e) {
					TurrisLog.error(getClass(), "Cannot create instance of menu fragment: " + fragmentClass, e);
				} catch (IllegalAccessException e) {
					TurrisLog.error(getClass(), "Cannot create instance of menu fragment: " + fragmentClass, e);
				}
			}
			return fragment;
		}

		public long getId() {
			return id;
		}

		public int getMenuTitleId() {
			return menuTitleId;
		}

		public boolean isDisabling() {
			return disabling;
		}

		public boolean isSelectable() {
			return selectable;
		}

		public boolean isSelected() {
			return this.equals(activeMenu);
		}

		public void switchToItem(final AbstractTurrisActivity activity) {
			// Each call builds a new fragment, and the sticky post reaches this activity's
			// handler, which does the swap on the UI thread.
			activity.getTurrisApplication().getEventBus().postSticky(new TurrisMenuActionEvent(getId(), getFragment()));
		}
	}
}
