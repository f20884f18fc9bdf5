/*
 * Parses memory statistics under STATS and then MEMORY_INFO into four doubles for the total, free,
 * buffered and cached amounts. Each child's text is parsed with Double.parseDouble as it is
 * dispatched.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.List;
import java.util.Map;

/**
 * Data container wrapping memory info data
 */
public class MemoryInfoFactoryData extends AbstractSingleContainerFactory<MemoryInfoFactoryData.MemoryInfo> {
	public static class MemoryInfo extends Container {
		/**
		 * These package-private fields default to 0.0, which is what a getter returns when its
		 * element is absent.
		 */
		double total;
		double free;
		double buffered;
		double cached;

		private MemoryInfo() {
			super();
		}

		public double getBuffered() {
			return buffered;
		}

		public double getCached() {
			return cached;
		}

		public double getFree() {
			return free;
		}

		public double getTotal() {
			return total;
		}
	}

	@Override
	protected void prepareNodeActions(Map<String, NodeAction<MemoryInfo>> nodeActions) {
		// Text that is not a number makes parseDouble throw NumberFormatException, which
		// propagates out of getContainerInstance before the container is returned.
		nodeActions.put(NetconfTagDefinition.MEMORY_INFO_TOTAL, (container, node) -> container.total = Double.parseDouble(node.getTextContent()));
		nodeActions.put(NetconfTagDefinition.MEMORY_INFO_FREE, (container, node) -> container.free = Double.parseDouble(node.getTextContent()));
		nodeActions.put(NetconfTagDefinition.MEMORY_INFO_BUFFERS, (container, node) -> container.buffered = Double.parseDouble(node.getTextContent()));
		nodeActions.put(NetconfTagDefinition.MEMORY_INFO_CACHED, (container, node) -> container.cached = Double.parseDouble(node.getTextContent()));
	}

	@Override
	protected void prepareNodeNamePath(List<String> pathList) {
		pathList.add(NetconfTagDefinition.STATS);
		pathList.add(NetconfTagDefinition.MEMORY_INFO);
	}

	@Override
	protected MemoryInfo prepareOutputContainer() {
		return new MemoryInfo();
	}
}
