/*
 * Static helpers that remove a router message in two steps: a sticky MessageRemoveEvent for the
 * message list, then a DISMISS_MESSAGE command for the NETCONF service carrying the message id.
 */
package cz.selteza.turris.main.messages;

import cz.selteza.turris.connectors.DataRefreshService;
import cz.selteza.turris.connectors.event.NetconfCommandEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Removes router messages: the message leaves the shown list at once and the router is asked to
 * mark it displayed.
 */
public final class MessageAccess {

	/**
	 * Holds only static methods and is never instantiated.
	 */
	private MessageAccess() {
	}

	/**
	 * Removes message with given id without forced refresh of the whole list.
	 *
	 * @param eventBus  application event bus
	 * @param messageId id of the message
	 */
	public static void removeMessage(final EventBus eventBus, final String messageId) {
		removeMessage(eventBus, messageId, false);
	}

	/**
	 * Removes message with given id. The removal is posted sticky, so a list which is not shown
	 * right now applies it when it starts.
	 *
	 * @param eventBus     application event bus
	 * @param messageId    id of the message
	 * @param forceRefresh true if the whole list has to be redrawn
	 */
	public static void removeMessage(final EventBus eventBus, final String messageId, final boolean forceRefresh) {
		// The removal is posted before the command, so the list drops the message without waiting
		// for the router to answer.
		eventBus.postSticky(new MessageRemoveEvent(messageId, forceRefresh));
		// The message id travels as the command's data, which the service reads through getData.
		eventBus.post(new NetconfCommandEvent(DataRefreshService.NetConfServiceCommand.DISMISS_MESSAGE, messageId));
	}

	/**
	 * Event of removed message.
	 */
	public static class MessageRemoveEvent {

		/**
		 * Both fields are set once, by removeMessage, through the private constructor.
		 */
		private final String messageId;
		private final boolean forceRefresh;

		private MessageRemoveEvent(final String messageId, final boolean forceRefresh) {
			this.messageId = messageId;
			this.forceRefresh = forceRefresh;
		}

		public String getMessageId() {
			return messageId;
		}

		public boolean isForceRefresh() {
			return forceRefresh;
		}
	}
}
