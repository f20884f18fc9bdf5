/*
 * Fills one RouterExtendedInfo from the child nodes found under STATS. Most fields keep the node
 * text as it is. The OS version is cut down to the text between its border marks, and local time
 * is converted from seconds to milliseconds. The load average is handed to a new
 * LoadAverageFactoryData, which parses the same node into its own container.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.List;
import java.util.Map;

public class RouterExtendedInfoFactoryData extends AbstractSingleContainerFactory<RouterExtendedInfoFactoryData.RouterExtendedInfo> {

    private static final long MILLISECONDS_IN_SECOND = 1000L;

    /**
     * Returns the text between the first and last occurrence of the mark. For example,
     * "&apos;4.0&apos;" gives "4.0". Text without the mark comes back unchanged. The mark must
     * appear at least twice, because a single occurrence makes lower exceed higher and substring
     * throws StringIndexOutOfBoundsException.
     */
    private String removeNonRequiredContent(String origin, String validContentMark) {
        if (origin.contains(validContentMark)) {
            int lower = origin.indexOf(validContentMark) + validContentMark.length();
            int higher = origin.lastIndexOf(validContentMark);
            return origin.substring(lower, higher);
        } else {
            return origin;
        }
    }

    @Override
    protected void prepareNodeActions(Map<String, NodeAction<RouterExtendedInfo>> map) {
        map.put(NetconfTagDefinition.BOARD_NAME, (info, node) -> info.boardName = node.getTextContent());
        map.put(NetconfTagDefinition.HOST_NAME, (info, node) -> info.hostName = node.getTextContent());
        map.put(NetconfTagDefinition.KERNEL_VERSION, (info, node) -> info.kernelVersion = node.getTextContent());
        map.put(NetconfTagDefinition.TURRIS_OS_VERSION, (info, node) -> info.turrisOsVersion = removeNonRequiredContent(node.getTextContent(), NetconfTagDefinition.FIRMWARE_VERSION_CONTENT_BORDER));
        // Converts seconds to milliseconds: for example, 1700 becomes 1,700,000. Long.parseLong
        // throws NumberFormatException on text that is not digits.
        map.put(NetconfTagDefinition.LOCAL_TIME, (info, node) -> info.localTime = Long.parseLong(node.getTextContent()) * MILLISECONDS_IN_SECOND);
        // The uptime stays as the raw text and is not parsed into a number.
        map.put(NetconfTagDefinition.UP_TIME, (info, node) -> info.uptime = node.getTextContent());
        // A new nested factory is created on each call. It reads the load-average node's own
        // structure, so this class does not depend on that layout.
        map.put(NetconfTagDefinition.LOAD_AVERAGE, (info, node) -> info.loadAvg = new LoadAverageFactoryData().getContainerInstance(node));
    }

    @Override
    protected void prepareNodeNamePath(List<String> list) {
        // STATS is the only path entry, unlike the messages factory, which adds MESSAGES below it.
        list.add(NetconfTagDefinition.STATS);
    }

    @Override
    protected RouterExtendedInfo prepareOutputContainer() {
        return new RouterExtendedInfo();
    }

    public static class RouterExtendedInfo extends Container {

        private String boardName;
        private String hostName;
        private String kernelVersion;
        @SuppressWarnings("squid:S1068")
        private LoadAverageFactoryData.LoadAverage loadAvg;
        /**
         * The value is 0 when no local time tag was present, since a primitive long cannot be
         * null.
         */
        private long localTime;
        private String turrisOsVersion;
        private String uptime;

        private RouterExtendedInfo() {
        }

        public String getBoardName() {
            return boardName;
        }

        public String getHostName() {
            return hostName;
        }

        public String getKernelVersion() {
            return kernelVersion;
        }

        public LoadAverageFactoryData.LoadAverage getLoadAvg() {
            return loadAvg;
        }

        public long getLocalTime() {
            return localTime;
        }

        public String getTurrisOsVersion() {
            return turrisOsVersion;
        }

        public String getUptime() {
            return uptime;
        }

    }

}
