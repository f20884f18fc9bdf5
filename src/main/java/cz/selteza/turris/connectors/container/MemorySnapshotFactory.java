/*
 * Fills a MemorySnapshot from the nodes under the memory snapshot tag, with one lambda per child
 * tag that parses the node text as a double. Total is a single value, and each matching node
 * overwrites it. Free, buffers and cached are time series keyed by the timestamp given to the
 * action, widened to double. A second reading with the same timestamp replaces the first.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.HashMap;
import java.util.Map;

public class MemorySnapshotFactory extends AbstractSnapshotArrayContainerFactory<MemorySnapshotFactory.MemorySnapshot> {

    @Override
    protected void prepareNodeActions(Map<String, SnapshotNodeAction<MemorySnapshot>> map) {
        // Double.parseDouble throws NumberFormatException on text that is not a number, including
        // empty text, so one bad node stops the parse.
        map.put(NetconfTagDefinition.SNAPSHOT_MEMORY_TOTAL, (snapshot, node, timestamp) -> snapshot.total = Double.parseDouble(node.getTextContent()));
        map.put(NetconfTagDefinition.SNAPSHOT_MEMORY_FREE, (snapshot, node, timestamp) -> snapshot.free.put((double) timestamp, Double.parseDouble(node.getTextContent())));
        map.put(NetconfTagDefinition.SNAPSHOT_MEMORY_BUFFERS, (snapshot, node, timestamp) -> snapshot.buffered.put((double) timestamp, Double.parseDouble(node.getTextContent())));
        map.put(NetconfTagDefinition.SNAPSHOT_MEMORY_CACHED, (snapshot, node, timestamp) -> snapshot.cached.put((double) timestamp, Double.parseDouble(node.getTextContent())));
    }

    @Override
    protected MemorySnapshot prepareOutputContainer() {
        return new MemorySnapshot();
    }

    @Override
    protected String prepareSnapshotParameterNodeName() {
        return NetconfTagDefinition.SNAPSHOT_MEMORY;
    }

    /**
     * The constructor is private, so only the enclosing factory can create instances.
     */
    public static class MemorySnapshot extends Container {

        private double total;
        private Map<Double, Double> free = new HashMap<>();
        private Map<Double, Double> buffered = new HashMap<>();
        private Map<Double, Double> cached = new HashMap<>();

        private MemorySnapshot() {
        }

        public Map<Double, Double> getBuffered() {
            return buffered;
        }

        public Map<Double, Double> getCached() {
            return cached;
        }

        public Map<Double, Double> getFree() {
            return free;
        }

        public double getTotal() {
            return total;
        }

        /**
         * This replaces the map that the free action writes into, so later readings go into the
         * new map. After a null is set here, the next free reading throws NullPointerException.
         */
        public void setFree(Map<Double, Double> free) {
            this.free = free;
        }
    }

}
