package cz.selteza.turris.connectors;

import android.content.Intent;

import cz.selteza.netconf.Get;
import cz.selteza.netconf.frame.Leaf;
import cz.selteza.netconf.frame.Rpc;
import cz.selteza.netconf.frame.RpcHandler;
import cz.selteza.netconf.transport.Capability;
import cz.selteza.turris.TurrisApplication;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.container.InterfaceListItemFactoryData;
import cz.selteza.turris.connectors.container.LoadSnapshotFactory;
import cz.selteza.turris.connectors.container.MemoryInfoFactoryData;
import cz.selteza.turris.connectors.container.MemorySnapshotFactory;
import cz.selteza.turris.connectors.container.MessageFactoryData;
import cz.selteza.turris.connectors.container.NetworkSnapshotFactory;
import cz.selteza.turris.connectors.container.RouterExtendedInfoFactoryData;
import cz.selteza.turris.connectors.container.TemperatureSnapshotFactory;
import cz.selteza.turris.connectors.event.NetconfCommandEvent;
import cz.selteza.turris.connectors.subtreefilters.SubtreeFilterSet;
import cz.selteza.turris.database.RouterProfile;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps one NETCONF connection to the active router profile. It polls the router every
 * REFRESH_THREAD_PERIOD_TIME ms and posts each result as a sticky EventBus event, so late
 * subscribers get the latest state. Commands arrive as NetconfCommandEvent and each runs in its
 * own thread.
 */
public class DataRefreshService extends AbstractNetconfService {

    /**
     * Running flag of this service.
     */
    public static boolean RUNNING_FLAG = false;
    /**
     * Period of refresh data thread in milliseconds.
     */
    private static final int REFRESH_THREAD_PERIOD_TIME = 3000;
    /**
     * Router prefix.
     */
    private static final String ROUTER_PREFIX = "nc";
    /**
     * Action name for user notify message.
     */
    private static final String RPC_ACTION_USER_NOTIFY = "user-notify";
    /**
     * Action name for maintain system.
     */
    private static final String RPC_ACTION_MAINTAIN = "maintain";
    /**
     * Action name for set message to displayed.
     */
    private static final String RPC_DISPLAY = "display";
    /**
     * Action name for reboot router.
     */
    private static final String RPC_REBOOT = "reboot";
    /**
     * Tag name for message id
     */
    private static final String RPC_MESSAGE_ID = "message-id";
    public X509Certificate clientCertificate;
    public RSAPrivateKey clientKey;
    public X509Certificate serverCertificate;
    /**
     * Actually active RPC handler or null if is not ready. 
     */
    private RpcHandler handler;
    /**
     * Actually active RPC service refresher or null if is not ready. 
     */
    private RPCRefresher rpcRefresher;
    /**
     * Hostname of active router.
     */
    private String hostname;
    /**
     * ID of active router.
     */
    private Long routerId;
    /**
     * Application event bus mechanism.
     */
    private EventBus eventBus;
    /**
     * Set of filter rules which is used for obtaining statistics and network history containers.
     */
    private static final ArrayList<SubtreeFilterSet> NETCONF_ALL_DATA_FILTER_SET = new ArrayList<SubtreeFilterSet>() {
        {
            // Both filters go in a single get. Every statistics and history container below is
            // parsed from the same reply document.
            add(NETCONF_STATS_FILTER);
            add(NETCONF_NETHIST_FILTER);
        }
    };

    /**
     * Prepare RPC capability for target application.
     *
     * @param capabilityName name of remote application
     * @return RPC capability for target application
     */
    private static Capability prepareCapability(String capabilityName) {
        // The capability URI is ROUTER_URI plus "/" and the name, for example ROUTER_URI +
        // "/maintain". It is passed as both the first and the second argument, always with prefix
        // "nc".
        final String capabilityUri = String.format("%s/%s", ROUTER_URI, capabilityName);
        return new Capability(capabilityUri, capabilityUri, ROUTER_PREFIX);
    }

    /**
     * Prepare base RPC message with capability for target method.
     *
     * @param capabilityName name of remote application
     * @param rpcMsgXmlTag   name of remote XML method
     * @return base RPC message with capability for target method
     */
    private static Rpc prepareRPCMessage(String capabilityName, String rpcMsgXmlTag) {
        return new Rpc(prepareCapability(capabilityName), rpcMsgXmlTag);
    }

    /**
     * Send error event. 
     * @param eventBus event bus mechanism
     * @param message error text
     */
    private static void sendErrorEvent(EventBus eventBus, String message) {
        eventBus.post(new NetconfErrorEvent(message));
    }

    /**
     * Does nothing when there is no active profile or when it has the same id as the current
     * routerId. So calling this again for an unchanged profile does not reconnect.
     */
    private void connectToActiveRouterProfile() {
        RouterProfile profile = RouterProfile.getActiveRouter(getApplicationContext());
        if ((profile != null) && !profile.getId().equals(routerId)) {
            // Old connections are torn down and sticky events cleared before the new router's
            // fields are set. Subscribers then never see data from the previous router as current.
            destroyAllConnections();
            eventBus.removeAllStickyEvents();
            routerId = profile.getId();
            hostname = profile.getHostName();
            clientCertificate = RouterProfile.getX509CertificateFromBytes(profile.getClientCertificate());
            clientKey = RouterProfile.getRsaPrivateKeyFromBytes(profile.getClientKey());
            serverCertificate = RouterProfile.getX509CertificateFromBytes(profile.getServerCertificate());
            TurrisLog.info(getClass(), "NETCONF SERVICE STARTING FOR HOSTNAME: " + hostname);
            connect(routerId, hostname, clientCertificate, clientKey, serverCertificate);
        }
    }

    /**
     * Stop active refresher.
     */
    private void stopRpcRefresher() {
        if (rpcRefresher != null) {
            rpcRefresher.stop();
        }
    }

    @Override
    protected void netconfServiceStarted(Intent intent) {
        connectToActiveRouterProfile();
    }

    @Override
    protected void netconfServiceStopped() {
        RUNNING_FLAG = false;
    }

    @Override
    protected void netconfConnectionDestroyed() {
        // Sticky, so a screen that subscribes after the disconnect still receives the "not
        // connected" state.
        eventBus.postSticky(new NetconfServiceConnectionEvent(false));
    }

    @Override
    protected void netconfErrorAction(Connector connector, NetConfTransportEventAction action, Exception e) {
        // Builds "<resource text>: <exception message>", or only the resource text when e is null.
        // The error event is posted only if action.sendMessage is set. The disconnect and the
        // reconnect with the stored credentials happen in every case.
        String message = getResources().getString(action.errorMessageId);
        if (e != null) {
            message += ": " + e.getMessage();
        }
        if (action.sendMessage) {
            sendErrorEvent(eventBus, message);
        }
        disconnect(connector);
        connect(routerId, hostname, clientCertificate, clientKey, serverCertificate);
    }

    @Override
    protected void readyForRpcRequests(Connector rpcConnector, RpcHandler rpcHandler) {
        // The previous refresher is stopped before the new one is created. stop() only clears its
        // flag, so the old thread can still finish its current pass, including its sleep.
        handler = rpcHandler;
        stopRpcRefresher();
        rpcRefresher = new RPCRefresher(rpcConnector, eventBus, rpcHandler);
    }

    @Subscribe
    public void handleNetconfCommandEvent(NetconfCommandEvent event) {
        // Commands that arrive before an RPC handler exists are dropped with a warning, not
        // queued.
        if (handler != null) {
            event.getNetConfServiceCommand().doCommandActionInThread(this, handler, event.getData(), eventBus);
        } else {
            TurrisLog.warning(getClass(), "RPC HANDLER NOT READY -> COMMAND: " + event.getNetConfServiceCommand() + " NOT PERFORMED");
        }
    }

    @Override
    protected void endOfRpcRequests(String hostname) {
        // Stops polling and leaves a sticky marker that RPC requests have ended.
        stopRpcRefresher();
        eventBus.postSticky(new NetconfEndOfRPCRequestsEvent());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application-wide bus must be assigned before register(). The callbacks above use it
        // as soon as events arrive.
        eventBus = ((TurrisApplication) getApplication()).getEventBus();
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventBus.unregister(this);
    }

    /**
     * Types of NETCONF service commands.
     */
    public enum NetConfServiceCommand {

        /**
         * Reconnect actual NETCONF connection.
         */
        RECONNECT("RECONNECT", (dataRefreshService, handler, data, eventBus) -> {
            // Goes through connectToActiveRouterProfile, so it reconnects only when the active
            // profile differs from the connected one.
            dataRefreshService.connectToActiveRouterProfile();
        }),
        /**
         * Reboot target router.
         */
        REBOOT("REBOOT ROUTER", (dataRefreshService, handler, data, eventBus) -> {
            // The reboot RPC is sent synchronously; RECONNECT runs only after it returns without
            // an exception.
            handler.sendSyncRpc(prepareRPCMessage(RPC_ACTION_MAINTAIN, RPC_REBOOT));
            RECONNECT.doCommandAction(dataRefreshService, handler, data, eventBus);
        }),
        /**
         * Dismiss (mark as displayed) actual message.
         */
        DISMISS_MESSAGE("DISMISS MESSAGE", (dataRefreshService, handler, data, eventBus) -> {
            TurrisLog.debug(DataRefreshService.class, String.format("MESSAGE ID: %s", data));
            // The sticky message array is removed first so the dismissed message disappears at
            // once. The next poll posts a fresh list from the router.
            eventBus.removeStickyEvent(MessageFactoryData.Message[].class);
            final Rpc rpcRequest = prepareRPCMessage(RPC_ACTION_USER_NOTIFY, RPC_DISPLAY);
            // A message-id leaf in the user-notify namespace is added to the RPC input, and its
            // value is the command's data string.
            Leaf dataLeaf = rpcRequest.getInput().linkLeaf(Rpc.createLeaf(prepareCapability(RPC_ACTION_USER_NOTIFY), RPC_MESSAGE_ID));
            rpcRequest.getInput().assignLeaf(dataLeaf, data);
            handler.sendSyncRpc(rpcRequest);
        });

        /**
         * NETCONF service command description.
         */
        private final String description;

        /**
         * NETCONF service command action.
         */
        private final NetConfServiceCommandAction commandAction;

        NetConfServiceCommand(String description, NetConfServiceCommandAction commandAction) {
            this.description = description;
            this.commandAction = commandAction;
        }

        /**
         * Implement this interface to create NETCONF service command.
         */
        @FunctionalInterface
        private interface NetConfServiceCommandAction {

            /**
             * Implement this method.
             *
             * @param dataRefreshService actual service instance
             * @param handler            actual RPC handler instance
             * @param data               data for the command
             * @param eventBus           actual event bus instance
             * @throws java.lang.Exception if execution of the command fails
             */
            void doAction(DataRefreshService dataRefreshService, RpcHandler handler, String data, EventBus eventBus) throws Exception;
        }

        /**
         * Do action of this command.
         *
         * @param dataRefreshService actual service instance
         * @param handler            actual RPC handler instance
         * @param data               data for the command
         * @param eventBus           actual event bus instance
         */
        private void doCommandAction(DataRefreshService dataRefreshService, RpcHandler handler, String data, EventBus eventBus) {
            // Any exception from an action is logged and posted as an error event with its
            // localized message. It never escapes the worker thread.
            try {
                TurrisLog.info(DataRefreshService.class, description);
                commandAction.doAction(dataRefreshService, handler, data, eventBus);
            } catch (Exception e) {
                TurrisLog.error(DataRefreshService.class, String.format("%s dataRefreshService service command error!", description), e);
                sendErrorEvent(eventBus, e.getLocalizedMessage());
            }
        }

        /**
         * Do action of this command in the separate {@link java.lang.Thread}.
         *
         * @param dataRefreshService actual service instance
         * @param handler            actual RPC handler instance
         * @param data               data for the command
         * @param eventBus           actual event bus instance
         */
        private void doCommandActionInThread(DataRefreshService dataRefreshService, RpcHandler handler, String data, EventBus eventBus) {
            // The lock on the enum constant is held only while the thread starts. It does not
            // serialize the actions, and several commands can run at once.
            synchronized (this) {
                new Thread(() -> doCommandAction(dataRefreshService, handler, data, eventBus)).start();
            }
        }
    }

    /**
     * Polling loop bound to one connector and handler; it stops only through stop() or an
     * exception.
     */
    private static class RPCRefresher {

        /**
         * Active refresh thread control flag.
         */
        private volatile boolean refreshThreadActive;
        /**
         * Makes sure the "connected" event is posted once, after the first batch of data has been
         * published.
         */
        private boolean firstData;
        /**
         * Refresh Thread.
         */
        private final Thread rpcRefreshThread;

        public RPCRefresher(Connector rpcConnector, EventBus eventBus, RpcHandler rpcHandler) {
            refreshThreadActive = true;
            firstData = true;
            rpcRefreshThread = new Thread(() -> {
                try {
                    TurrisLog.info(getClass(), "REFRESH THREAD [" + rpcConnector.getHostName() + "]: STARTED");
                    ArrayList<Object> actualListOfReplies = new ArrayList<>();
                    // Replies gathered in one pass are posted at the start of the next, after the
                    // sleep. The first pass therefore posts nothing, and data loaded in the last
                    // pass before stop() is never posted.
                    while (refreshThreadActive) {
                        if (actualListOfReplies.size() > 0) {
                            TurrisLog.debug(getClass(), "REFRESH THREAD [" + rpcConnector.getHostName() + "]: SENDING DATA");
                            for (Object replyData : actualListOfReplies) {
                                // A sticky post keeps only the latest event per class, so each
                                // container type replaces the previous snapshot of that type.
                                eventBus.postSticky(replyData);
                            }
                            if (firstData) {
                                firstData = false;
                                // connection ready for RPC
                                eventBus.postSticky(new NetconfServiceConnectionEvent(true));
                            }
                            actualListOfReplies.clear();
                        }
                        TurrisLog.info(getClass(), "REFRESH THREAD [" + rpcConnector.getHostName() + "]: LOADING NEW DATA");
                        // If the reply or its document is null, that group is skipped for this
                        // pass. The other group can still be added.
                        final Get.GetReply data = prepareReply(rpcHandler, NETCONF_ALL_DATA_FILTER_SET);
                        if (data != null) {
                            final Document docData = data.getData();
                            if (docData != null) {
                                final Element docElement = docData.getDocumentElement();
                                actualListOfReplies.add(new MemoryInfoFactoryData().getContainerInstance(docElement));
                                actualListOfReplies.add(new RouterExtendedInfoFactoryData().getContainerInstance(docElement));
                                actualListOfReplies.add(new InterfaceListItemFactoryData().getContainersArrayInstance(docElement));
                                actualListOfReplies.add(new TemperatureSnapshotFactory().getContainerInstance(docElement));
                                actualListOfReplies.add(new LoadSnapshotFactory().getContainerInstance(docElement));
                                actualListOfReplies.add(new MemorySnapshotFactory().getContainerInstance(docElement));
                                actualListOfReplies.add(new NetworkSnapshotFactory().getContainersMapInstance(docElement));
                            }
                        }
                        final Get.GetReply msgData = prepareReply(rpcHandler, NETCONF_MESSAGES_FILTER_SET);
                        if (msgData != null) {
                            final Document messagesDocData = msgData.getData();
                            if (messagesDocData != null) {
                                final Element messagesDocElement = messagesDocData.getDocumentElement();
                                actualListOfReplies.add(new MessageFactoryData().getContainersArrayInstance(messagesDocElement));
                            }
                        }
                        // 3000 ms between the end of one pass and the start of the next, so the
                        // real period is 3 s plus the time of both gets.
                        Thread.sleep(REFRESH_THREAD_PERIOD_TIME);
                    }
                    TurrisLog.info(getClass(), "REFRESH THREAD [" + rpcConnector.getHostName() + "]: FINISHED");
                } catch (InterruptedException e) {
                    TurrisLog.error(getClass(), "REFRESH THREAD [" + rpcConnector.getHostName() + "]: INTERRUPTED", e);
                } catch (IOException e) {
                    TurrisLog.error(getClass(), "REFRESH THREAD [" + rpcConnector.getHostName() + "]: INTERRUPTED", e);
                }
            });
            rpcRefreshThread.start();
        }

        private void stop() {
            refreshThreadActive = false;
        }
    }

    /**
     * Event class for NETCONF errors.
     */
    public static class NetconfErrorEvent {

        /**
         * Error text.
         */
        private String message;

        /**
         * Create error event.
         *
         * @param message error text
         */
        private NetconfErrorEvent(String message) {
            this.message = message;
        }

        /**
         * Get error text.
         *
         * @return error text
         */
        public String getMessage() {
            return message;
        }
    }

    /**
     * Event class for NETCONF changes of connection states.
     */
    public static class NetconfServiceConnectionEvent {

        /**
         * Flag of active connection.
         */
        private final boolean connected;

        /**
         * Create event of change of connection state.
         *
         * @param connected true if connection is open
         *                  and false if is disconnected
         */
        private NetconfServiceConnectionEvent(boolean connected) {
            this.connected = connected;
        }

        /**
         * Check if connection is open.
         *
         * @return true if connection is open
         *         and false if is disconnected
         */
        public boolean isConnected() {
            return connected;
        }
    }

    /**
     * Event class which indicate end of all NETCONF requests.
     */
    private static class NetconfEndOfRPCRequestsEvent {
    }
}
