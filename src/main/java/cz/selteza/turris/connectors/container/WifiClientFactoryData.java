/*
 * Reads one WiFi client's MAC, signal and rx/tx bitrates from its child nodes. Each value is kept
 * as raw text, and no units or numbers are parsed. WifiInfoFactoryData creates this factory once
 * for every client element it finds and passes that element straight to getContainerInstance.
 */
package cz.selteza.turris.connectors.container;

import cz.selteza.turris.connectors.NetconfTagDefinition;

import java.util.List;
import java.util.Map;

public class WifiClientFactoryData extends AbstractSingleContainerFactory<WifiClientFactoryData.WifiClient> {

    @Override
    protected void prepareNodeActions(Map<String, NodeAction<WifiClient>> map) {
        map.put(NetconfTagDefinition.WIFI_CLIENT_MAC, (client, node) -> client.mac = node.getTextContent());
        map.put(NetconfTagDefinition.WIFI_CLIENT_SIGNAL, (client, node) -> client.signal = node.getTextContent());
        map.put(NetconfTagDefinition.WIFI_CLIENT_TX_BITRATE, (client, node) -> client.txBitrate = node.getTextContent());
        map.put(NetconfTagDefinition.WIFI_CLIENT_RX_BITRATE, (client, node) -> client.rxBitrate = node.getTextContent());
    }

    @Override
    protected void prepareNodeNamePath(List<String> list) {
        //no node name path
    }

    @Override
    protected WifiClient prepareOutputContainer() {
        return new WifiClient();
    }

    /**
     * Any field whose tag is missing stays null.
     */
    public static class WifiClient extends Container {

        private String mac;
        private String rxBitrate;
        private String signal;
        private String txBitrate;

        private WifiClient() {
        }

        public String getMac() {
            return mac;
        }

        public String getRxBitrate() {
            return rxBitrate;
        }

        public String getSignal() {
            return signal;
        }

        public String getTxBitrate() {
            return txBitrate;
        }

    }

}
