package cz.selteza.turris.connectors;

/**
 * XML element names read from router NETCONF replies. Several constants share one string
 * ("interface", "address", "id", "name", "cpu"), so their meaning comes from the parent element,
 * not the value. Matching is case-sensitive: the meminfo keys are capitalized ("MemTotal") while
 * the snapshot keys are lowercase ("memtotal"). FIRMWARE_VERSION_CONTENT_BORDER is the XML entity
 * for a single quote in its escaped form. It matches only text that still contains the entity, not
 * text already unescaped by a parser.
 */
public final class NetconfTagDefinition {

    /**
     * Constants only; never instantiated.
     */
    private NetconfTagDefinition() {
    }

    /**
     * KERNEL VERSION name
     */
    public static final String KERNEL_VERSION = "kernel-version";
    /**
     * TURRIS OS VERSION name
     */
    public static final String TURRIS_OS_VERSION = "turris-os-version";
    /**
     * BOARD NAME name
     */
    public static final String BOARD_NAME = "board-name";
    /**
     * UP TIME name
     */
    public static final String UP_TIME = "uptime";
    /**
     * LOCAL TIME name
     */
    public static final String LOCAL_TIME = "local-time";
    /**
     * LOAD AVERAGE name
     */
    public static final String LOAD_AVERAGE = "load-average";
    /**
     * LOAD AVERAGE AVG1 name
     */
    public static final String LOAD_AVERAGE_AVG1 = "avg-1";
    /**
     * LOAD AVERAGE AVG5 name
     */
    public static final String LOAD_AVERAGE_AVG5 = "avg-5";
    /**
     * LOAD AVERAGE AVG15 name
     */
    public static final String LOAD_AVERAGE_AVG15 = "avg-15";
    /**
     * NETWORK HISTORY name
     */
    public static final String NETWORK_HISTORY = "nethist";
    /**
     * INTERFACES name
     */
    public static final String INTERFACES = "interfaces";
    /**
     * INTERFACE name
     */
    public static final String INTERFACE = "interface";
    /**
     * INTERFACE NAME name
     */
    public static final String INTERFACE_NAME = "name";
    /**
     * INTERFACE UP name
     */
    public static final String INTERFACE_UP = "up";
    /**
     * INTERFACE ADDRESS name
     */
    public static final String INTERFACE_ADDRESS = "address";
    /**
     * INTERFACE ADDRESS TYPE name
     */
    public static final String INTERFACE_ADDRESS_TYPE = "type";
    /**
     * INTERFACE ADDRESS ADDRESS name
     */
    public static final String INTERFACE_ADDRESS_ADDRESS = "address";
    /**
     * INTERFACE USE name
     */
    public static final String INTERFACE_USE = "use";
    /**
     * INTERFACE WIRELESS name
     */
    public static final String INTERFACE_WIRELESS = "wireless";
    /**
     * MODE name
     */
    public static final String WIFI_INFO_MODE = "mode";
    /**
     * FREQUENCY name
     */
    public static final String WIFI_INFO_FREQUENCY = "frequency";
    /**
     * CHANNEL name
     */
    public static final String WIFI_INFO_CHANNEL = "channel";
    /**
     * CLIENTS name
     */
    public static final String WIFI_INFO_CLIENTS = "clients";
    /**
     * CLIENT name
     */
    public static final String WIFI_INFO_CLIENT = "client";
    /**
     * MAC name
     */
    public static final String WIFI_CLIENT_MAC = "mac";
    /**
     * TX BITRATE name
     */
    public static final String WIFI_CLIENT_TX_BITRATE = "tx-bitrate";
    /**
     * RX BITRATE name
     */
    public static final String WIFI_CLIENT_RX_BITRATE = "rx-bitrate";
    /**
     * SIGNAL name
     */
    public static final String WIFI_CLIENT_SIGNAL = "signal";
    /**
     * INTERFACE BRIDGE name
     */
    public static final String INTERFACE_BRIDGE = "bridge";
    /**
     * BRIDGE ID name
     */
    public static final String BRIDGE_ID = "id";
    /**
     * BRIDGE STP STATE name
     */
    public static final String BRIDGE_STP_STATE = "stp-state";
    /**
     * BRIDGE INTERFACE name
     */
    public static final String BRIDGE_INTERFACE = "interface";
    /**
     * BRIDGE ASSOCIATED INTERFACES name
     */
    public static final String BRIDGE_ASSOCIATED_INTERFACES = "associated-interfaces";
    /**
     * STATS name
     */
    public static final String STATS = "stats";
    /**
     * MEMORY INFO name
     */
    public static final String MEMORY_INFO = "meminfo";
    /**
     * TOTAL MEMORY name
     */
    public static final String MEMORY_INFO_TOTAL = "MemTotal";
    /**
     * FREE MEMORY name
     */
    public static final String MEMORY_INFO_FREE = "MemFree";
    /**
     * BUFFERS MEMORY name
     */
    public static final String MEMORY_INFO_BUFFERS = "Buffers";
    /**
     * CACHED MEMORY name
     */
    public static final String MEMORY_INFO_CACHED = "Cached";
    /**
     * MESSAGES name
     */
    public static final String MESSAGES = "messages";
    /**
     * MESSAGE name
     */
    public static final String MESSAGE = "message";
    /**
     * MESSAGE timestamp name
     */
    public static final String MESSAGE_TIMESTAMP = "timestamp";
    /**
     * MESSAGE id name
     */
    public static final String MESSAGE_ID = "id";
    /**
     * MESSAGE body name
     */
    public static final String MESSAGE_BODY = "body";
    /**
     * MESSAGE severity name
     */
    public static final String MESSAGE_SEVERITY = "severity";
    /**
     * MESSAGE displayed name
     */
    public static final String MESSAGE_DISPLAYED = "displayed";
    /**
     * SNAPSHOTS name
     */
    public static final String SNAPSHOTS = "snapshots";
    /**
     * SNAPSHOT name
     */
    public static final String SNAPSHOT = "snapshot";
    /**
     * TIME name
     */
    public static final String TIME = "time";
    /**
     * TEMPERATURE name
     */
    public static final String SNAPSHOT_TEMPERATURE = "temperature";
    /**
     * BOARD name
     */
    public static final String SNAPSHOT_TEMPERATURE_BOARD = "board";
    /**
     * CPU name
     */
    public static final String SNAPSHOT_TEMPERATURE_CPU = "cpu";
    /**
     * CPU USE name
     */
    public static final String SNAPSHOT_CPU= "cpu";
    /**
     * CPU LOAD name
     */
    public static final String SNAPSHOT_CPU_LOAD= "load";
    /**
     * MEMORY name
     */
    public static final String SNAPSHOT_MEMORY = "memory";
    /**
     * CACHED name
     */
    public static final String SNAPSHOT_MEMORY_CACHED = "cached";
    /**
     * FREE name
     */
    public static final String SNAPSHOT_MEMORY_FREE = "memfree";
    /**
     * BUFFERS name
     */
    public static final String SNAPSHOT_MEMORY_BUFFERS = "buffers";
    /**
     * TOTAL name
     */
    public static final String SNAPSHOT_MEMORY_TOTAL = "memtotal";
    /**
     * NETWORK name
     */
    public static final String SNAPSHOT_NETWORK= "network";
    /**
     * RX name
     */
    public static final String SNAPSHOT_NETWORK_INTERFACE_RX = "rx";
    /**
     * TX name
     */
    public static final String SNAPSHOT_NETWORK_INTERFACE_TX = "tx";
    /**
     * INTERFACE NAME name
     */
    public static final String SNAPSHOT_NETWORK_INTERFACE_NAME = "name";
    /**
     * INTERFACE name
     */
    public static final String SNAPSHOT_NETWORK_INTERFACE = "interface";
    /**
     * HOST NAME name
     */
    public static final String HOST_NAME = "hostname";
    /**
     * FIRMWARE VERSION CONTENT BORDER name
     */
    public static final String FIRMWARE_VERSION_CONTENT_BORDER = "&apos;";
}
