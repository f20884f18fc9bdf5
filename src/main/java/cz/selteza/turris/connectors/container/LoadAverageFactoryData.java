/*
 * Parses a load-average element into three raw strings for the 1, 5 and 15 values, with no numeric
 * conversion. The path is empty, so the given node's direct children are read, and a missing child
 * leaves its field null.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.List;
import java.util.Map;

public class LoadAverageFactoryData extends AbstractSingleContainerFactory<LoadAverageFactoryData.LoadAverage> {
	public static class LoadAverage extends Container {
		private String loadAverage1 = null;
		private String loadAverage5 = null;
		private String loadAverage15 = null;

		private LoadAverage() {
			super();
		}

		public String getLoadAverage1() {
			return loadAverage1;
		}

		public String getLoadAverage15() {
			return loadAverage15;
		}

		public String getLoadAverage5() {
			return loadAverage5;
		}
	}

	@Override
	protected void prepareNodeActions(Map<String, NodeAction<LoadAverage>> nodeActions) {
		// The text is stored as it is, so any trimming, formatting or number parsing is left to
		// callers of the getters.
		nodeActions.put(NetconfTagDefinition.LOAD_AVERAGE_AVG1, (container, node) -> container.loadAverage1 = node.getTextContent());
		nodeActions.put(NetconfTagDefinition.LOAD_AVERAGE_AVG5, (container, node) -> container.loadAverage5 = node.getTextContent());
		nodeActions.put(NetconfTagDefinition.LOAD_AVERAGE_AVG15, (container, node) -> container.loadAverage15 = node.getTextContent());
	}

	@Override
	protected void prepareNodeNamePath(List<String> pathList) {
		// empty
	}

	@Override
	protected LoadAverage prepareOutputContainer() {
		return new LoadAverage();
	}
}
