/*
 * Builds Message objects from the nodes named by MESSAGE, reached through the STATS and then the
 * MESSAGES path entries. Each known child tag sets one field of the message. Identity rests on the
 * id alone: equals and hashCode ignore body, severity, timestamp and the displayed flag. As a
 * result, two messages with the same id count as one in a set or as a map key.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.List;
import java.util.Map;

public class MessageFactoryData extends AbstractArrayContainerFactory<MessageFactoryData.Message> {

    @Override
    protected String prepareArrayNodeName() {
        return NetconfTagDefinition.MESSAGE;
    }

    @Override
    protected void prepareNodeActions(Map<String, NodeAction<Message>> map) {
        map.put(NetconfTagDefinition.MESSAGE_ID, (message, node) -> message.id = node.getTextContent());
        map.put(NetconfTagDefinition.MESSAGE_BODY, (message, node) -> message.body = node.getTextContent());
        map.put(NetconfTagDefinition.MESSAGE_SEVERITY, (message, node) -> message.severity = node.getTextContent());
        // Long.valueOf throws NumberFormatException on text that is not a number. The timestamp
        // stays null when the tag is absent.
        map.put(NetconfTagDefinition.MESSAGE_TIMESTAMP, (message, node) -> message.timestamp = Long.valueOf(node.getTextContent()));
        // Only the presence of the tag matters here. Its text is never read, so any content,
        // "false" included, sets the flag to true.
        map.put(NetconfTagDefinition.MESSAGE_DISPLAYED, (message, node) -> message.displayed = true);
    }

    @Override
    protected void prepareNodeNamePath(List<String> list) {
        // The names go in the order STATS then MESSAGES. That list order is the path order.
        list.add(NetconfTagDefinition.STATS);
        list.add(NetconfTagDefinition.MESSAGES);
    }

    @Override
    protected Message prepareOutputContainer() {
        return new Message();
    }

    @Override
    protected Message[] prepareOutputContainerArray() {
        // A zero-length array of the element type; no Message is created here.
        return new Message[]{};
    }

    public static class Message extends Container {

        /**
         * These are the known severity strings. The severity field keeps the raw node text and is
         * never checked against them.
         */
        public static final String MESSAGE_SEVERITY_ERROR = "error";
        public static final String MESSAGE_SEVERITY_NEWS = "news";
        public static final String MESSAGE_SEVERITY_RESTART = "restart";
        public static final String MESSAGE_SEVERITY_UPDATE = "update";

        private String body;
        private String id;
        private String severity;
        private Long timestamp;
        private boolean displayed = false;

        private Message() {
        }

        /**
         * The result is false when the other object's id is null, even if this id is null too. So
         * a message without an id is not equal even to itself, while hashCode still gives 0 for
         * it.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if (!(o instanceof Message)) {
                return false;
            }

            Message m = (Message) o;

            if (m.id == null) {
                return false;
            }

            return m.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id != null ? id.hashCode() : 0;
        }

        public String getBody() {
            return body;
        }

        public String getId() {
            return id;
        }

        public String getSeverity() {
            return severity;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public boolean isDisplayed() {
            return displayed;
        }

    }

}
