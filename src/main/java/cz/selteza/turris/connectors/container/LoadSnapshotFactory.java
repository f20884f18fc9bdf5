/*
 * Collects CPU load history. For every CPU parameter in each snapshot, the load value is scaled to
 * a percentage and stored under that snapshot's time.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.HashMap;
import java.util.Map;

public class LoadSnapshotFactory extends AbstractSnapshotArrayContainerFactory<LoadSnapshotFactory.LoadSnapshot> {
	public static class LoadSnapshot extends Container {
		private Map<Double, Double> load = new HashMap<>();

		private LoadSnapshot() {
			super();
		}

		public Map<Double, Double> getLoad() {
			return load;
		}
	}

	private static final float LOAD_RATIO = 100;

	@Override
	protected void prepareNodeActions(Map<String, SnapshotNodeAction<LoadSnapshot>> nodeActions) {
		nodeActions.put(NetconfTagDefinition.SNAPSHOT_CPU_LOAD, (container, node, timestamp) -> {
			// Scales by 100 and caps at 100: "0.42" gives 42, and "1.7" gives 170, which is capped
			// to 100. A repeated timestamp replaces the earlier map entry.
			float loadValue = Float.parseFloat(node.getTextContent()) * LOAD_RATIO;
			if (loadValue > LOAD_RATIO) {
				loadValue = LOAD_RATIO;
			}
			container.load.put((double) timestamp, (double) loadValue);
		});
	}

	@Override
	protected LoadSnapshot prepareOutputContainer() {
		return new LoadSnapshot();
	}

	@Override
	protected String prepareSnapshotParameterNodeName() {
		return NetconfTagDefinition.SNAPSHOT_CPU;
	}
}
