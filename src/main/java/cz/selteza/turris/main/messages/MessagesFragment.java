/*
 * Lists the messages not yet displayed in a RecyclerView and keeps that list in step with events
 * from the application's EventBus: message arrays replace the list, removal events drop a row, and
 * connection events drive the loading and empty indicators. Swiping a closable row right asks
 * MessageAccess to remove the message, and the row disappears only when a MessageRemoveEvent for
 * its id is handled. After each local removal, thresholdTimestamp blocks incoming arrays whose
 * container timestamp is not past it. Subscriptions hold only between onStart and onStop.
 */
package cz.selteza.turris.main.messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.DataRefreshService;
import cz.selteza.turris.connectors.container.MessageFactoryData;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.notification.NotificationUtility;
import cz.selteza.turris.utility.Utility;
import cz.selteza.turris.utility.activity.AbstractTurrisActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MessagesFragment extends Fragment {

	/**
	 * Time after a message removal during which refreshed message lists are ignored.
	 */
	private static final long REMOVE_MESSAGE_REFRESH_TIME_OFFSET = 1000L;

	private MessageAdapter messageAdapter;
	private ViewGroup loadingIndicator;
	private ViewGroup emptyIndicator;
	/**
	 * False until the first message array is applied, and until then the loading indicator follows
	 * the connection state.
	 */
	private boolean firstLoadingComplete;
	/**
	 * Null when no removal has happened since the view was created, otherwise the
	 * epoch-millisecond time up to which arrays are ignored.
	 */
	private Long thresholdTimestamp;

	ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {

		@Override
		public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
			final MessageAdapter.MessageViewHolder messageViewHolder = (MessageAdapter.MessageViewHolder) viewHolder;
			// Returning 0 disables swiping for rows whose severity cannot be closed, while the
			// others get the RIGHT direction given to SimpleCallback.
			if (!messageViewHolder.canBeClosed) {
				return 0;
			}
			return super.getSwipeDirs(recyclerView, viewHolder);
		}

		@Override
		public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
			// No drag directions were given, so rows are never reordered.
			return false;
		}

		@Override
		public void onSwiped(final RecyclerView.ViewHolder viewHolder, final int swipeDir) {
			MessageAdapter.MessageViewHolder messageViewHolder = (MessageAdapter.MessageViewHolder) viewHolder;
			// This only requests the removal, with forceRefresh false, and the adapter keeps the
			// row until the matching MessageRemoveEvent is handled.
			messageAdapter.removeMessage(messageViewHolder.messageId, false);
		}

	});

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		// Reset for each new view, so the new loading indicator starts in the not-yet-loaded
		// state.
		firstLoadingComplete = false;

		View messageView = inflater.inflate(R.layout.messages_fragment, container, false);
		final RecyclerView recyclerView = (RecyclerView)messageView.findViewById(R.id.messages_list);
		recyclerView.setAdapter(messageAdapter = new MessageAdapter());

		// Loading and empty indicators setup
		loadingIndicator = (ViewGroup) messageView.findViewById(R.id.messages_loading_group);
		emptyIndicator = (ViewGroup) messageView.findViewById(R.id.messages_empty_group);

		// Swipe to dismiss attach
		itemTouchHelper.attachToRecyclerView(recyclerView);

		// Cleared so the fresh adapter accepts the first array it receives.
		thresholdTimestamp = null;

		return messageView;
	}

	@Override
	public void onStart() {
		super.onStart();
		EventBus eventBus = ((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus();
		// The handler is not declared sticky, so a removal posted while the fragment was stopped
		// is read here before registering; a null result means there is none.
		handleDismissMessageNetconfCommand(eventBus.getStickyEvent(MessageAccess.MessageRemoveEvent.class));
		eventBus.register(this);
		refreshEmptyIndicator();
	}

	@Override
	public void onStop() {
		super.onStop();
		((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus().unregister(this);
	}

	private void refreshEmptyIndicator() {
		refreshEmptyIndicator(((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus().getStickyEvent(DataRefreshService.NetconfServiceConnectionEvent.class));
	}

	private void refreshEmptyIndicator(final DataRefreshService.NetconfServiceConnectionEvent netconfServiceConnectionEvent) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					if (loadingIndicator != null && !firstLoadingComplete) {
						// Before the first array arrives, the spinner shows only while a
						// connection event reports connected.
						loadingIndicator.setVisibility((netconfServiceConnectionEvent != null && netconfServiceConnectionEvent.isConnected()) ? View.VISIBLE : View.GONE);
					}
					// Shown only when the list is empty, a connection event exists and reports
					// connected, and the spinner is hidden. For example, a connection with 0
					// messages after the first load shows it, while 3 messages or no connection
					// event hides it.
					emptyIndicator.setVisibility((messageAdapter.getItemCount() != 0 || netconfServiceConnectionEvent == null || !netconfServiceConnectionEvent.isConnected() || loadingIndicator.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
				}
			}
		});
	}

	/************************************************** Subscriber **************************************************/

	private void updateList(MessageFactoryData.Message[] messageData) {
		// Set before anything else so later indicator refreshes stop changing the loading
		// indicator.
		firstLoadingComplete = true;
		loadingIndicator.setVisibility(View.GONE);
		messageAdapter.setNewMessages(messageData);
		// Clears the active router's notifications for these messages.
		NotificationUtility.removeNotification(getContext(), RouterProfile.getActiveRouter(getContext()).getId(), messageData);
	}

	private void updateListInUIThread(final MessageFactoryData.Message[] messageData) {
		// Message arrays can be delivered on the poster's thread, so adapter changes are moved to
		// the UI thread.
		getActivity().runOnUiThread(() -> updateList(messageData) );
	}

	@Subscribe
	public void handleDismissMessageNetconfCommand(final MessageAccess.MessageRemoveEvent messageRemoveEvent) {
		if (messageRemoveEvent != null) {
			// Runs on the posting thread under EventBus's default thread mode, and onStart also
			// calls it directly with the sticky event.
			messageAdapter.removeMessageWithId(messageRemoveEvent.getMessageId(), messageRemoveEvent.isForceRefresh());
		}
	}

	@Subscribe
	public void handleMessagesData(final MessageFactoryData.Message[] messageData) {
		updateListInUIThread(messageData);
	}

	@Subscribe
	public void handleNetconfServiceConnectionEvent(final DataRefreshService.NetconfServiceConnectionEvent event) {
		refreshEmptyIndicator(event);
	}

	private class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

		/**
		 * Null until the first accepted array, and getItemCount reports 0 until then.
		 */
		private List<MessageFactoryData.Message> messages = null;

		private void removeMessage(final String messageId, final boolean forceRefresh) {
			MessageAccess.removeMessage(((AbstractTurrisActivity)getActivity()).getTurrisApplication().getEventBus(), messageId, forceRefresh);
		}

		private void removeMessageWithId(final String messageId, final boolean forceRefresh) {
			if (messages != null) {
				int deleteIndex = -1;
				// The loop doesn't stop at a match, so with duplicate ids the last one is removed.
				for (int i = 0; i < messages.size(); i++) {
					if (messages.get(i).getId().equals(messageId)) {
						deleteIndex = i;
					}
				}
				if (deleteIndex >= 0) {
					messages.remove(deleteIndex);
					notifyItemRemoved(deleteIndex);
					// A forced refresh rebinds every row after the single-item removal notice.
					if (forceRefresh) {
						notifyDataSetChanged();
					}
					// Starts or keeps the window in which arrays are ignored; this, the snackbar
					// and the indicator update happen only when the id was found.
					setThresholdTimestampToCurrent();
					Utility.SnackbarNotification.INFO.showSnackbar(getContext(), MessagesFragment.this.getView(), R.string.message_fragment_dismiss_sent, this.getClass()).show();
					refreshEmptyIndicator();
				}
			}
		}

		private void setNewMessages(final MessageFactoryData.Message[] newMessages) {
			// An array is accepted only when it is non-empty and, while a window is set, when its
			// first message's container timestamp is past that window. After a removal at 10,000
			// ms the threshold is 11,000, so an array stamped 10,800 is skipped and one stamped
			// 11,200 is taken. A null or empty array leaves the current list in place.
			if (newMessages != null && newMessages.length > 0 && (thresholdTimestamp == null || thresholdTimestamp < newMessages[0].getContainerUpdateTimestamp())) {
				List<MessageFactoryData.Message> change = new ArrayList<>();
				for (MessageFactoryData.Message message : newMessages) {
					// Null entries and messages already marked displayed are left out.
					if (message != null && !message.isDisplayed()) {
						change.add(message);
					}
				}
				// List.equals compares element by element, so an unchanged filtered list causes no
				// rebind.
				if (!change.equals(messages) && (thresholdTimestamp == null || thresholdTimestamp < newMessages[0].getContainerUpdateTimestamp())) {
					messages = change;
					notifyDataSetChanged();
				}
			}
			refreshEmptyIndicator();
		}

		private void setThresholdTimestampToCurrent() {
			final long currTimestamp = System.currentTimeMillis();
			// The threshold only moves forward: a second removal at 10,500 ms while it is 11,000
			// leaves it unchanged rather than extending it.
			if (thresholdTimestamp == null || currTimestamp > thresholdTimestamp) {
				thresholdTimestamp = currTimestamp + REMOVE_MESSAGE_REFRESH_TIME_OFFSET;
			}
		}

		@Override
		public int getItemCount() {
			return messages != null ? messages.size() : 0;
		}

		@Override
		public void onBindViewHolder(MessageViewHolder messageViewHolder, int position) {
			if (messages != null) {

				final MessageFactoryData.Message message = messages.get(position);
				messageViewHolder.messageText.setText(message.getBody());

				final MessageSeverity messageSeverity = MessageSeverity.getMessageSeverityForSeverity(message.getSeverity());

				messageViewHolder.messageControl.setText(messageSeverity.getControlMessage());
				messageViewHolder.messageTypeText.setText(messageSeverity.getDescription());
				messageViewHolder.messageType.setBackgroundColor(ContextCompat.getColor(getContext(), messageSeverity.getColor()));
				// Holders are recycled, so the id and closability are rewritten on every bind for
				// the swipe callback to read.
				messageViewHolder.messageId = message.getId();
				messageViewHolder.canBeClosed = messageSeverity.isCanBeClosed();

				messageViewHolder.messageLayout.setOnClickListener(view -> {
					Intent intent = new Intent(getContext(), MessageDetailActivity.class);
					intent.putExtra(MessageDetailFragment.MESSAGE_ID_BUNDLE_KEY, message.getId());
					// Sends the resolved severity's string, so a message with an unknown severity
					// opens the detail screen as NEWS.
					intent.putExtra(MessageDetailFragment.MESSAGE_SEVERITY_BUNDLE_KEY, messageSeverity.getSeverity());
					intent.putExtra(MessageDetailFragment.MESSAGE_BODY_BUNDLE_KEY, message.getBody());
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				});
			}
		}

		@Override
		public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.messages_item, parent, false);
			return new MessageViewHolder(itemView);
		}

		public class MessageViewHolder extends RecyclerView.ViewHolder {

			private final View messageLayout;
			private final TextView messageText;
			private final TextView messageControl;
			private final TextView messageTypeText;
			private final View messageType;
			private String messageId;
			private boolean canBeClosed;

			public MessageViewHolder(final View v) {
				super(v);
				this.messageLayout = v;
				this.messageText = (TextView)v.findViewById(R.id.message_item_text);
				this.messageControl = (TextView)v.findViewById(R.id.message_item_control_message);
				this.messageTypeText = (TextView)v.findViewById(R.id.message_item_type_text);
				this.messageType = v.findViewById(R.id.message_item_type);
				this.messageId = null;
				// Defaults that stay in place only until the first bind sets the real values.
				this.canBeClosed = true;
			}

		}

	}

}
