package cz.selteza.turris.connectors;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cz.selteza.netconf.Config;
import cz.selteza.netconf.Get;
import cz.selteza.netconf.frame.Anyxml;
import cz.selteza.netconf.frame.RpcHandler;
import cz.selteza.netconf.transport.NetconfCatcher;
import cz.selteza.netconf.transport.NetconfTransportError;
import cz.selteza.netconf.transport.Session;
import cz.selteza.netconf.transport.ssl.NetconfTlsCatcher;
import cz.selteza.netconf.yuma.YANGCapability;
import cz.selteza.turris.R;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.TurrisSettings;
import cz.selteza.turris.connectors.subtreefilters.SubtreeFilterSet;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the services which talk to routers over NETCONF (TLS with a client certificate). It
 * keeps one {@link Connector} per connection, each running on its own thread, and tells the
 * subclass through its hooks when a connection is ready for RPC requests, fails or closes. The
 * hooks are called on the connector's thread.
 */
public abstract class AbstractNetconfService extends Service {

    /**
     * URI of router modules.
     */
    protected static final String ROUTER_URI = "http://www.selteza.cz/ns/router";
    /**
     * Pause before a router whose connection failed is connected again, in milliseconds, so a
     * refused connection is not retried in a tight loop.
     */
    private static final long RECONNECT_DELAY = 2000;

    /**
     * Filter selecting router statistics (the stats module).
     */
    public static final SubtreeFilterSet NETCONF_STATS_FILTER = prepareFilterSet("stats", NetconfTagDefinition.STATS);
    /**
     * Filter selecting network history snapshots (the nethist module).
     */
    public static final SubtreeFilterSet NETCONF_NETHIST_FILTER = prepareFilterSet("nethist", NetconfTagDefinition.NETWORK_HISTORY);
    /**
     * Filter selecting user messages (the user-notify module).
     */
    public static final SubtreeFilterSet NETCONF_USER_NOTIFY_FILTER = prepareFilterSet("user-notify", NetconfTagDefinition.MESSAGES);

    /**
     * Set of filter rules which is used for obtaining {@link cz.selteza.turris.connectors.container.MessageFactoryData} container.
     */
    protected static final ArrayList<SubtreeFilterSet> NETCONF_MESSAGES_FILTER_SET = new ArrayList<SubtreeFilterSet>() {
        {
            add(NETCONF_USER_NOTIFY_FILTER);
        }
    };

    /**
     * Node which holds subtree filters.
     */
    private static final Anyxml FILTER_ANYXML = new Anyxml(Session.BASE_1_0, "filter");

    /**
     * Binder handed to bound activities.
     */
    private final IBinder binder = new Binder();
    /**
     * Open connectors.
     */
    private final List<Connector> connectors = new ArrayList<>();
    /**
     * Routers whose last connection failed; their next connection waits RECONNECT_DELAY.
     */
    private final Set<Long> failedRouterIds = new HashSet<>();
    /**
     * Id of the next connection.
     */
    private int connectionCounter = 0;

    /**
     * Prepare filter set of one router module, which selects one top element of the module.
     *
     * @param moduleName name of the module
     * @param topElement top element selected in the module
     * @return filter set
     */
    private static SubtreeFilterSet prepareFilterSet(String moduleName, String topElement) {
        final String uri = String.format("%s/%s", ROUTER_URI, moduleName);
        return new SubtreeFilterSet(new YANGCapability(uri, uri, moduleName, moduleName), topElement, new String[0]);
    }

    /**
     * Send one get request whose subtree filter joins all given filter sets and wait for its
     * reply.
     *
     * @param rpcHandler handler of the connection
     * @param filterSets filters of the get request
     * @return reply of the get request or null if no data came back
     * @throws IOException if the session is not active or the request fails
     */
    protected static Get.GetReply prepareReply(RpcHandler rpcHandler, ArrayList<SubtreeFilterSet> filterSets) throws IOException {
        final Session session = rpcHandler.getSession();
        if (!session.isActive()) {
            throw new IOException("The NETCONF session is not active.");
        }
        final Config[] configs = new Config[filterSets.size()];
        for (int i = 0; i < configs.length; i++) {
            final SubtreeFilterSet filterSet = filterSets.get(i);
            configs[i] = new Config(FILTER_ANYXML, filterSet.getCapability(), filterSet.getFilter(), filterSet.getFilterParam());
        }
        final Get get = new Get(session, configs);
        final Get.GetReply reply = get.new GetReply(get.executeSync(rpcHandler));
        return reply.getData() != null ? reply : null;
    }

    /**
     * Open new connection to the router. The connection runs on its own thread; when the router
     * failed the last time, the connection waits RECONNECT_DELAY first.
     *
     * @param routerId          id of the router profile
     * @param hostName          host name of the router
     * @param clientCertificate client certificate
     * @param clientKey         private key of the client certificate
     * @param serverCertificate certificate of the router
     */
    protected void connect(Long routerId, String hostName, X509Certificate clientCertificate, RSAPrivateKey clientKey, X509Certificate serverCertificate) {
        final boolean reconnect;
        synchronized (failedRouterIds) {
            reconnect = failedRouterIds.remove(routerId);
        }
        final Connector connector = new Connector(routerId, hostName, clientCertificate, clientKey, serverCertificate);
        final int connectionId;
        synchronized (connectors) {
            connectors.add(connector);
            connectionId = ++connectionCounter;
        }
        connector.start(connectionId, reconnect ? RECONNECT_DELAY : 0);
    }

    /**
     * Close the connection. Does nothing if it is already closed.
     *
     * @param connector connector of the connection
     */
    protected void disconnect(Connector connector) {
        final boolean removed;
        synchronized (connectors) {
            removed = connectors.remove(connector);
        }
        if (removed) {
            connector.stop();
            endOfRpcRequests(connector.getHostName());
            netconfConnectionDestroyed();
        }
    }

    /**
     * Close all connections.
     */
    protected void destroyAllConnections() {
        final List<Connector> openConnectors;
        synchronized (connectors) {
            openConnectors = new ArrayList<>(connectors);
        }
        for (Connector connector : openConnectors) {
            disconnect(connector);
        }
        // each disconnect above already reported itself
        if (openConnectors.isEmpty()) {
            netconfConnectionDestroyed();
        }
    }

    /**
     * Called when the service is bound or started.
     *
     * @param intent intent which bound or started the service
     */
    protected abstract void netconfServiceStarted(Intent intent);

    /**
     * Called when the service is destroyed, which for a bound service follows its last unbind.
     */
    protected void netconfServiceStopped() {
    }

    /**
     * Called when a connection has been closed by {@link #disconnect(Connector)}, and when all
     * connections have been closed by {@link #destroyAllConnections()}.
     */
    protected void netconfConnectionDestroyed() {
    }

    /**
     * Called when the hello exchange of the connection is done. Do not wait for RPC replies on
     * the calling thread, it is the one which reads them.
     *
     * @param connector  connector of the connection
     * @param rpcHandler handler for RPC requests
     */
    protected abstract void readyForRpcRequests(Connector connector, RpcHandler rpcHandler);

    /**
     * Called when the transport of the connection fails.
     *
     * @param connector connector of the connection
     * @param action    what to tell the user
     * @param e         the error, may be null
     */
    protected abstract void netconfErrorAction(Connector connector, NetConfTransportEventAction action, Exception e);

    /**
     * Called when a connection is closed.
     *
     * @param hostname host name of the router
     */
    protected void endOfRpcRequests(String hostname) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        netconfServiceStarted(intent);
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        netconfServiceStarted(intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        netconfServiceStopped();
        destroyAllConnections();
        super.onDestroy();
    }

    /**
     * What the user is told about each cause of a transport failure.
     */
    protected enum NetConfTransportEventAction {
        CONNECTION_TROUBLES(NetconfTransportError.TransportFailCause.CAUSE_CONNECTION_TROUBLES, R.string.netconf_error_connection_troubles, true),
        CONNECTION_LOST(NetconfTransportError.TransportFailCause.CAUSE_CONNECTION_LOST, R.string.netconf_error_connection_lost, true),
        HELLO_FAILED(NetconfTransportError.TransportFailCause.CAUSE_HELLO_FAILED, R.string.netconf_error_hello_failed, true),
        /**
         * A malformed message is skipped by the library; the user is not bothered with it.
         */
        MALFORMED_MESSAGE(NetconfTransportError.TransportFailCause.CAUSE_MALFORMED_MESSAGE, R.string.netconf_error_malformed_message, false);

        /**
         * Cause of the failure.
         */
        private final NetconfTransportError.TransportFailCause failCause;
        /**
         * String resource of the error text.
         */
        final int errorMessageId;
        /**
         * True if the error is shown to the user.
         */
        final boolean sendMessage;

        NetConfTransportEventAction(NetconfTransportError.TransportFailCause failCause, int errorMessageId, boolean sendMessage) {
            this.failCause = failCause;
            this.errorMessageId = errorMessageId;
            this.sendMessage = sendMessage;
        }

        /**
         * Get action for the cause of a failure.
         *
         * @param failCause cause of the failure
         * @return action for the cause; CONNECTION_TROUBLES for an unknown cause
         */
        private static NetConfTransportEventAction forFailCause(NetconfTransportError.TransportFailCause failCause) {
            for (NetConfTransportEventAction action : values()) {
                if (action.failCause == failCause) {
                    return action;
                }
            }
            return CONNECTION_TROUBLES;
        }
    }

    /**
     * One NETCONF connection to a router, run on its own thread.
     */
    public class Connector implements NetconfCatcher.ConnectionListener {

        /**
         * Id of the router profile.
         */
        private final Long routerId;
        /**
         * Host name of the router.
         */
        private final String hostName;
        /**
         * Transport of the connection.
         */
        private final NetconfTlsCatcher catcher;
        /**
         * Set once the connection has been closed by the service; later events are ignored.
         */
        private volatile boolean stopped = false;

        private Connector(Long routerId, String hostName, X509Certificate clientCertificate, RSAPrivateKey clientKey, X509Certificate serverCertificate) {
            this.routerId = routerId;
            this.hostName = hostName;
            catcher = new NetconfTlsCatcher(hostName, hostName, TurrisSettings.NETCONF_PORT, serverCertificate, clientCertificate, clientKey);
            catcher.setConnectionListener(this);
        }

        /**
         * Get host name of the router.
         *
         * @return host name
         */
        public String getHostName() {
            return hostName;
        }

        /**
         * Get id of the router profile.
         *
         * @return id of the router profile
         */
        public Long getRouterId() {
            return routerId;
        }

        /**
         * Start the connection thread.
         *
         * @param connectionId id of the connection
         * @param delay        time to wait before connecting in milliseconds
         */
        private void start(int connectionId, long delay) {
            final Runnable connection = catcher.getRunnableConnection(connectionId);
            new Thread(() -> {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    return;
                }
                if (!stopped) {
                    TurrisLog.info(AbstractNetconfService.class, "CONNECTING TO: " + hostName);
                    connection.run();
                }
            }, "netconf-" + hostName + "-" + connectionId).start();
        }

        /**
         * Close the connection.
         */
        private void stop() {
            stopped = true;
            // Closing a TLS socket writes to the network, which Android forbids on the main thread.
            new Thread(catcher::disconnect).start();
        }

        @Override
        public void sessionReady(NetconfCatcher netconfCatcher, Session session) {
            if (stopped) {
                // closed while the connection was being opened
                netconfCatcher.disconnect();
            } else {
                TurrisLog.info(AbstractNetconfService.class, "CONNECTED TO: " + hostName);
                readyForRpcRequests(this, netconfCatcher);
            }
        }

        @Override
        public void transportError(NetconfCatcher netconfCatcher, NetconfTransportError error) {
            if (!stopped) {
                TurrisLog.error(AbstractNetconfService.class, "TRANSPORT ERROR [" + hostName + "]: " + error.getFailCause(), error.getException());
                synchronized (failedRouterIds) {
                    failedRouterIds.add(routerId);
                }
                netconfErrorAction(this, NetConfTransportEventAction.forFailCause(error.getFailCause()), error.getException());
            }
        }

        @Override
        public void connectionClosed(NetconfCatcher netconfCatcher) {
            // a connection closed by the service was already reported by disconnect
            disconnect(this);
        }
    }
}
