/*
 * Maps the severity strings carried by messages to how the app presents them: a background colour,
 * a label, the text of the list row's control hint and whether the message may be dismissed.
 * Lookup by string is a linear scan with NEWS as the fallback, so every string, null included,
 * yields a value. RESTART is the only severity that cannot be closed.
 */
package cz.selteza.turris.main.messages;

import cz.selteza.turris.R;
import cz.selteza.turris.connectors.container.MessageFactoryData.Message;

public enum MessageSeverity {

	/**
	 * The final false hides swipe-to-dismiss in the list and the DISMISS menu item in the detail
	 * screen for this severity.
	 */
	RESTART(Message.MESSAGE_SEVERITY_RESTART, R.color.message_item_restart_background, R.string.messages_item_type_restart, R.string.message_item_control_restart, false),
	ERROR(Message.MESSAGE_SEVERITY_ERROR, R.color.message_item_error_background, R.string.messages_item_type_error, R.string.message_item_control_dismiss, true),
	UPDATE(Message.MESSAGE_SEVERITY_UPDATE, R.color.message_item_update_background, R.string.messages_item_type_update, R.string.message_item_control_dismiss, true),
	NEWS(Message.MESSAGE_SEVERITY_NEWS, R.color.message_item_news_background, R.string.messages_item_type_news, R.string.message_item_control_dismiss, true);

	/**
	 * Returned for any string that no constant matches.
	 */
	private static final MessageSeverity FALLBACK_SEVERITY = NEWS;

	private final String severity;
	private final int color;
	private final int description;
	private final int controlMessage;
	private final boolean canBeClosed;

	MessageSeverity(final String severity, final int color, final int description, final int controlMessage, final boolean canBeClosed) {
		this.severity = severity;
		this.color = color;
		this.description = description;
		this.controlMessage = controlMessage;
		this.canBeClosed = canBeClosed;
	}

	/**
	 * Gets appropriate message severity to message severity string.
	 *
	 * @param severity string value for which has to be searched message severity
	 * @return Returns {@link MessageSeverity} for <code>severity</code> if exists, otherwise return FALLBACK_SEVERITY.
	 */
	public static MessageSeverity getMessageSeverityForSeverity(final String severity) {
		for (MessageSeverity messageSeverityItem : values()) {
			// equals is called on the constant's own string, so a null argument simply matches
			// nothing and ends at the fallback.
			if (messageSeverityItem.severity.equals(severity)) {
				return messageSeverityItem;
			}
		}
		return FALLBACK_SEVERITY;
	}

	public int getColor() {
		return color;
	}

	public int getControlMessage() {
		return controlMessage;
	}

	public int getDescription() {
		return description;
	}

	public String getSeverity() {
		return severity;
	}

	public boolean isCanBeClosed() {
		return canBeClosed;
	}

}
