/*
 * Fills one WifiInfo with the mode, channel and frequency text, plus the list of clients. The mode
 * tag is stored in the role field. The clients node is searched for client elements, and each one
 * is parsed by a new WifiClientFactoryData and appended to the list in document order.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WifiInfoFactoryData extends AbstractSingleContainerFactory<WifiInfoFactoryData.WifiInfo> {

    @Override
    protected void prepareNodeActions(Map<String, NodeAction<WifiInfo>> map) {
        map.put(NetconfTagDefinition.WIFI_INFO_MODE, (info, node) -> info.role = node.getTextContent());
        map.put(NetconfTagDefinition.WIFI_INFO_CHANNEL, (info, node) -> info.channel = node.getTextContent());
        map.put(NetconfTagDefinition.WIFI_INFO_FREQUENCY, (info, node) -> info.frequency = node.getTextContent());
        // The node is cast to Element, so a non-element node throws ClassCastException.
        // getElementsByTagName searches every descendant, not only direct children, so nested
        // client tags are collected too.
        map.put(NetconfTagDefinition.WIFI_INFO_CLIENTS, (info, node) -> {
            if (node != null) {
                NodeList clientNodeList = ((Element) node).getElementsByTagName(NetconfTagDefinition.WIFI_INFO_CLIENT);
                // Example: a clients node with three client elements appends three WifiClient
                // objects in the order they appear. Zero elements leave the list empty.
                for (int i = 0; i < clientNodeList.getLength(); i++) {
                    info.wifiClients.add(new WifiClientFactoryData().getContainerInstance(clientNodeList.item(i)));
                }
            }
        });
    }

    @Override
    protected void prepareNodeNamePath(List<String> list) {
        //no node path required
    }

    @Override
    protected WifiInfo prepareOutputContainer() {
        return new WifiInfo();
    }

    public static class WifiInfo extends Container {

        private String channel;
        private String frequency;
        private String role;
        @SuppressWarnings("squid:S1068")
        private List<WifiClientFactoryData.WifiClient> wifiClients;

        /**
         * The list is created up front, so the clients action can append without a null check. If
         * several clients tags appear, their entries all go into this same list.
         */
        private WifiInfo() {
            wifiClients = new ArrayList<>();
        }

        public String getChannel() {
            return channel;
        }

        public String getFrequency() {
            return frequency;
        }

        public String getRole() {
            return role;
        }

        public List<WifiClientFactoryData.WifiClient> getWifiClients() {
            return wifiClients;
        }

    }

}
