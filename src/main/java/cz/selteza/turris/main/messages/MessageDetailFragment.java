/*
 * Shows one message's severity band, severity label and body, all read from the arguments Bundle
 * that newInstance fills, and offers menu actions for that message. Each entry of the nested enum
 * decides through isShowAction whether it appears and does its own work in itemAction, while
 * onOptionsItemSelected maps the clicked item id back to its entry. isShowAction reads
 * messageSeverity, which onCreateView assigns, so the menu depends on the view having been created
 * first. Dismissing posts a removal on the application's event bus and closes the host activity,
 * and restarting calls NetconfControl.reboot and then dismisses.
 */
package cz.selteza.turris.main.messages;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.NetconfControl;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

public class MessageDetailFragment extends Fragment {

	public static final String MESSAGE_ID_BUNDLE_KEY = "message_id";

	public static final String MESSAGE_SEVERITY_BUNDLE_KEY = "message_severity";

	public static final String MESSAGE_BODY_BUNDLE_KEY = "message_body";

	private String messageId;
	private MessageSeverity messageSeverity;
	private String messageBody;

	/**
	 * The severity is passed as its raw string and only turned back into a MessageSeverity in
	 * onCreateView, so any string is accepted here.
	 */
	public static MessageDetailFragment newInstance(final String messageId, final String messageSeverity, final String messageBody) {
		MessageDetailFragment messageDetailFragment = new MessageDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putString(MESSAGE_ID_BUNDLE_KEY, messageId);
		bundle.putString(MESSAGE_SEVERITY_BUNDLE_KEY, messageSeverity);
		bundle.putString(MESSAGE_BODY_BUNDLE_KEY, messageBody);
		messageDetailFragment.setArguments(bundle);
		return messageDetailFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// With the current entries exactly one item appears: a RESTART message gets only RESTART,
		// because its severity cannot be closed, and every other severity gets only DISMISS.
		for (MessageDetailMenuDefinition messageDetailMenuDefinition : MessageDetailFragment.MessageDetailMenuDefinition.values()) {
			if (messageDetailMenuDefinition.isShowAction(this)) {
				// The ordinal is used as the sort order, so DISMISS (0) sorts before RESTART (1).
				MenuItem menuItem = menu.add(Menu.NONE, messageDetailMenuDefinition.id, messageDetailMenuDefinition.ordinal(), messageDetailMenuDefinition.menuTitleId);
				menuItem.setIcon(messageDetailMenuDefinition.iconId);
				menuItem.setShowAsAction(messageDetailMenuDefinition.showAsAction);
			}
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Obtaining arguments
		Bundle arguments = getArguments();
		messageId = arguments.getString(MESSAGE_ID_BUNDLE_KEY);
		// A null or unrecognised severity string falls back to NEWS, so messageSeverity is never
		// null after this line.
		messageSeverity = MessageSeverity.getMessageSeverityForSeverity(arguments.getString(MESSAGE_SEVERITY_BUNDLE_KEY));
		messageBody = arguments.getString(MESSAGE_BODY_BUNDLE_KEY);

		View messageDetailView = inflater.inflate(R.layout.message_detail_fragment, container, false);

		// The resolved severity supplies both the band's colour and its label.
		messageDetailView.findViewById(R.id.message_detail_type).setBackgroundColor(ContextCompat.getColor(getContext(), messageSeverity.getColor()));
		((TextView)messageDetailView.findViewById(R.id.message_detail_type_text)).setText(messageSeverity.getDescription());

		// When the body fails this check, the text view keeps whatever text the layout defines.
		if (Utility.isNotStringEmpty(messageBody)) {
			((TextView)messageDetailView.findViewById(R.id.message_detail_text)).setText(messageBody);
		}

		return messageDetailView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MessageDetailMenuDefinition messageDetailMenuDefinitionForId = MessageDetailMenuDefinition.getMessageDetailMenuDefinitionForId(item.getItemId());
		// An unknown id has already been logged by the lookup, and returning false leaves the item
		// to other handlers.
		if (messageDetailMenuDefinitionForId != null) {
			messageDetailMenuDefinitionForId.itemAction(this);
			return true;
		}
		return false;
	}

	/**
	 * The id is both the menu item id and the lookup key, so ids must stay distinct between
	 * entries.
	 */
	public enum MessageDetailMenuDefinition {

		DISMISS(1, R.string.message_detail_action_dismiss, R.drawable.action_delete, MenuItem.SHOW_AS_ACTION_ALWAYS) {

			@Override
			protected boolean isShowAction(MessageDetailFragment messageDetailFragment) {
				// Hidden for RESTART, the only severity that cannot be closed.
				return messageDetailFragment.messageSeverity.isCanBeClosed();
			}

			@Override
			public void itemAction(MessageDetailFragment messageDetailFragment) {
				// Requires the host activity to be an AbstractTurrisActivity, and the removal is
				// posted on its application's event bus before the activity finishes.
				MessageAccess.removeMessage(((AbstractTurrisActivity)messageDetailFragment.getActivity()).getTurrisApplication().getEventBus(), messageDetailFragment.messageId);
				messageDetailFragment.getActivity().finish();
			}
		},

		RESTART(2, R.string.restart, R.drawable.action_reboot, MenuItem.SHOW_AS_ACTION_ALWAYS) {

			@Override
			protected boolean isShowAction(MessageDetailFragment messageDetailFragment) {
				return messageDetailFragment.messageSeverity.equals(MessageSeverity.RESTART);
			}

			@Override
			public void itemAction(MessageDetailFragment messageDetailFragment) {
				// The callback runs the DISMISS action, so after the reboot the message is removed
				// and the detail screen closes.
				NetconfControl.reboot(((AbstractTurrisActivity)messageDetailFragment.getActivity()), () -> DISMISS.itemAction(messageDetailFragment));
			}

		};

		private int id;
		private final int menuTitleId;
		private final int iconId;
		private final int showAsAction;

		MessageDetailMenuDefinition(final int id, final int menuTitleId, final int iconId, final int showAsAction) {
			this.id = id;
			this.menuTitleId = menuTitleId;
			this.iconId = iconId;
			this.showAsAction = showAsAction;
		}

		/**
		 * Linear search over all entries, taking a long so the int from MenuItem.getItemId can be
		 * passed directly; logs and returns null when nothing matches.
		 */
		public static MessageDetailMenuDefinition getMessageDetailMenuDefinitionForId(final long id) {
			for (MessageDetailMenuDefinition messageDetailMenuDefinition : values()) {
				if (messageDetailMenuDefinition.id == id) {
					return messageDetailMenuDefinition;
				}
			}
			TurrisLog.error(MessageDetailFragment.MessageDetailMenuDefinition.class, "Cannot get MessageDetailMenuDefinition for id: " + id);
			return null;
		}

		/**
		 * Default for entries that don't override it, although both current entries do.
		 */
		protected boolean isShowAction(final MessageDetailFragment messageDetailFragment) {
			return true;
		}

		public abstract void itemAction(final MessageDetailFragment messageDetailFragment);

	}

}
