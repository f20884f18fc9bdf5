/*
 * Collects CPU and board temperature time series into one TemperatureSnapshot. Each action parses
 * the node text as a double and stores it under the timestamp given to the action. A later reading
 * with the same timestamp replaces the earlier one.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class TemperatureSnapshotFactory extends AbstractSnapshotArrayContainerFactory<TemperatureSnapshotFactory.TemperatureSnapshot> {

    @Override
    protected void prepareNodeActions(Map<String, SnapshotNodeAction<TemperatureSnapshot>> map) {
        // Non-numeric text throws NumberFormatException from Double.parseDouble.
        map.put(NetconfTagDefinition.SNAPSHOT_TEMPERATURE_CPU, (TemperatureSnapshot snapshot, Node node, long timestamp) -> snapshot.cpu.put((double) timestamp, Double.parseDouble(node.getTextContent())));
        map.put(NetconfTagDefinition.SNAPSHOT_TEMPERATURE_BOARD, (TemperatureSnapshot snapshot, Node node, long timestamp) -> snapshot.board.put((double) timestamp, Double.parseDouble(node.getTextContent())));
    }

    @Override
    protected TemperatureSnapshot prepareOutputContainer() {
        return new TemperatureSnapshot();
    }

    @Override
    protected String prepareSnapshotParameterNodeName() {
        return NetconfTagDefinition.SNAPSHOT_TEMPERATURE;
    }

    /**
     * Both maps are created with the object, and the getters return those same maps, so a caller's
     * changes show up in the snapshot.
     */
    public static class TemperatureSnapshot extends Container {

        private Map<Double, Double> cpu = new HashMap<>();
        private Map<Double, Double> board = new HashMap<>();

        private TemperatureSnapshot() {
        }

        public Map<Double, Double> getBoard() {
            return board;
        }

        public Map<Double, Double> getCpu() {
            return cpu;
        }

    }

}
