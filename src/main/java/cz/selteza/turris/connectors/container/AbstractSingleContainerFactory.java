package cz.selteza.turris.connectors.container;

import org.w3c.dom.Node;

/**
 * Abstract class providing useful methods for extracting structured data items
 * from XML.
 * 
 * <p>
 * This kind of container factory should be used for creating containers
 * wrapping small amount of data unlike factories handling cases like array of
 * containers etc.
 * </p>
 *
 * @param <T>
 *            Type of produced container type
 */
public abstract class AbstractSingleContainerFactory<T extends AbstractContainerFactory.Container>
		extends AbstractActionContainerFactory<T> {
	/**
	 * Method returns container encapsulating processed data. If node is not parsed
	 * (i.e. is null) than returned container instance will be null.
	 * 
	 * @param rootNode
	 *            Node to be parsed
	 * @return Return container with parsed data from got node.
	 */
	public T getContainerInstance(Node rootNode) {
		// A null root gives null. Otherwise a container is always returned, even if no child
		// element matches an action.
		if (rootNode == null) {
			return null;
		}
		// The node passed in is used directly when prepareNodeNamePath adds no names.
		Node startNode = findStartNode(rootNode);
		return processTargetNodes(startNode);
	}
}
