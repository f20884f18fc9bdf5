/*
 * Turns network snapshot nodes into per-interface traffic charts. For each interface detail node,
 * a fresh NetworkSnapshot gets its name, and its rx and tx actions record the raw counters in
 * lastRx and lastTx. addContainerToMap then merges by interface name. The first snapshot for a
 * name is stored as it is, and each later one feeds its counters into the stored snapshot. A chart
 * point is the difference between consecutive counters divided by 1024, keyed by timestamp, with
 * differences taken in the order the containers arrive.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class NetworkSnapshotFactory extends AbstractSnapshotMapContainerFactory<NetworkSnapshotFactory.NetworkSnapshot> {

    /**
     * A value of -1 marks that no reading exists yet. A real counter of exactly -1 would be
     * treated the same way.
     */
    private static final int INITIAL_LAST_VALUE = -1;
    private static final double KILO_BYTES_DIVIDER = 1024.0;

    @Override
    protected void addContainerToMap(Map<String, NetworkSnapshot> map, NetworkSnapshot container, long timestamp) {

        // Example: the first eth0 container, at t=10 with rx 2048, is stored. A second, at t=20
        // with rx 4096, adds (4096-2048)/1024 = 2.0 under key 20.0 to the stored rx chart. The
        // later container itself is dropped.
        NetworkSnapshot networkSnapshot = map.get(container.getName());
        if (networkSnapshot != null) {
            networkSnapshot.addRx(timestamp, container.getLastRx());
            networkSnapshot.addTx(timestamp, container.getLastTx());
        } else {
            // A fresh container has empty charts, because its own addRx and addTx only set the
            // last values. When no name tag was read, the name is null and HashMap stores it under
            // the null key.
            map.put(container.getName(), container);
        }

    }

    @Override
    protected Map<String, NetworkSnapshot> prepareMapContainer() {
        return new NetworkSnapshotsContainer();
    }

    @Override
    protected void prepareNodeActions(Map<String, SnapshotMapNodeAction<NetworkSnapshot>> map) {
        map.put(NetconfTagDefinition.SNAPSHOT_NETWORK_INTERFACE_NAME, (NetworkSnapshot networkSnapshot, Node node, long timestamp) -> networkSnapshot.name = node.getTextContent());
        map.put(NetconfTagDefinition.SNAPSHOT_NETWORK_INTERFACE_RX, (NetworkSnapshot networkSnapshot, Node node, long timestamp) -> networkSnapshot.addRx(timestamp, Double.parseDouble(node.getTextContent())));
        map.put(NetconfTagDefinition.SNAPSHOT_NETWORK_INTERFACE_TX, (NetworkSnapshot networkSnapshot, Node node, long timestamp) -> networkSnapshot.addTx(timestamp, Double.parseDouble(node.getTextContent())));
    }

    @Override
    protected NetworkSnapshot prepareOutputContainer() {
        return new NetworkSnapshot();
    }

    @Override
    protected String prepareParameterDetailNodeName() {
        return NetconfTagDefinition.SNAPSHOT_NETWORK_INTERFACE;
    }

    @Override
    protected String prepareSnapshotParameterNodeName() {
        return NetconfTagDefinition.SNAPSHOT_NETWORK;
    }

    public static class NetworkSnapshot extends InMapContainer {

        private String name;
        private double lastRx = INITIAL_LAST_VALUE;
        private double lastTx = INITIAL_LAST_VALUE;
        private Map<Double, Double> rx = new HashMap<>();
        private Map<Double, Double> tx = new HashMap<>();

        private NetworkSnapshot() {
        }

        /**
         * The point must be computed from the old lastRx before it is overwritten. In the other
         * order every difference would be zero.
         */
        private void addRx(long timestamp, double rxValue) {
            addValueToChart(rx, rxValue, lastRx, timestamp);
            lastRx = rxValue;
        }

        private void addTx(long timestamp, double txValue) {
            addValueToChart(tx, txValue, lastTx, timestamp);
            lastTx = txValue;
        }

        private void addValueToChart(Map<Double, Double> chartMap, double value, double lastValue, long timestamp) {
            if (lastValue != INITIAL_LAST_VALUE) {
                // The map key is the timestamp widened to double. A counter that drops between
                // readings gives a negative value.
                chartMap.put((double) timestamp, (value - lastValue) / KILO_BYTES_DIVIDER);
            }
        }

        public double getLastRx() {
            return lastRx;
        }

        public double getLastTx() {
            return lastTx;
        }

        @Override
        public String getName() {
            return name;
        }

        public Map<Double, Double> getRx() {
            return rx;
        }

        public Map<Double, Double> getTx() {
            return tx;
        }

        /**
         * Returns the interface name, which is null if no name tag was read.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public static class NetworkSnapshotsContainer extends HashMap<String, NetworkSnapshot> {

    }

}
