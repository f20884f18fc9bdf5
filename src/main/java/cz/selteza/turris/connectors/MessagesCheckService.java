/*
 * Runs one pass over every registered router and turns each router's unread messages into a
 * notification. netconfServiceStarted records the id of every router in pendingRouterIds and opens
 * a connection to each. Each connection then ends in exactly one counted finishCheck on the main
 * thread: readyForRpcRequests fetches the messages on a worker thread and posts the result, while
 * a connection error posts a finish with no messages. finishCheck closes that router's connection
 * and crosses its id off the set. The last id crossed off stops the service, and a new start is
 * ignored while any id is still pending.
 */
package cz.selteza.turris.connectors;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cz.selteza.netconf.Get;
import cz.selteza.netconf.frame.RpcHandler;
import cz.selteza.turris.TurrisLog;
import cz.selteza.turris.connectors.container.MessageFactoryData;
import cz.selteza.turris.database.RouterProfile;
import cz.selteza.turris.notification.NotificationUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checks the messages of every registered router once: it connects to each router, reads its
 * messages and shows a notification of those not yet displayed. When every router has been
 * checked, it closes its connections and stops itself.
 */
public class MessagesCheckService extends AbstractNetconfService {

    /**
     * Ids of routers whose check has not finished yet.
     */
    private final Set<Long> pendingRouterIds = new HashSet<>();
    /**
     * Handler of the main thread, where the results are processed.
     */
    private Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Results are posted to the main looper, so finishCheck and its changes to
        // pendingRouterIds always run on one thread, whichever connection thread reported them.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void netconfServiceStarted(Intent intent) {
        // A start during a running check is left to that check.
        if (!pendingRouterIds.isEmpty()) {
            return;
        }
        final List<RouterProfile> routers = RouterProfile.getAllRegisteredRouters();
        // With no registered routers there is nothing to wait for, so the service stops at once
        // instead of staying alive with an empty pending set.
        if (routers == null || routers.isEmpty()) {
            stopSelf();
            return;
        }
        // Every id is added before the first connect, so the set holds all routers until each of
        // them has finished, and an early finish of one router cannot empty it while others are
        // still to be connected.
        for (RouterProfile router : routers) {
            pendingRouterIds.add(router.getId());
        }
        for (RouterProfile router : routers) {
            TurrisLog.info(getClass(), "CHECKING MESSAGES OF: " + router);
            connect(router.getId(), router.getHostName(),
                    RouterProfile.getX509CertificateFromBytes(router.getClientCertificate()),
                    RouterProfile.getRsaPrivateKeyFromBytes(router.getClientKey()),
                    RouterProfile.getX509CertificateFromBytes(router.getServerCertificate()));
        }
    }

    @Override
    protected void readyForRpcRequests(Connector connector, RpcHandler rpcHandler) {
        // Replies are read on the connection's thread, so the request is sent from another one.
        new Thread(() -> {
            MessageFactoryData.Message[] messages = null;
            try {
                // A null reply leaves messages null, so the router is finished as if its messages
                // could not be read and gets no notification.
                final Get.GetReply reply = prepareReply(rpcHandler, NETCONF_MESSAGES_FILTER_SET);
                if (reply != null) {
                    messages = new MessageFactoryData().getContainersArrayInstance(reply.getData().getDocumentElement());
                }
            } catch (IOException e) {
                TurrisLog.error(getClass(), "CANNOT READ MESSAGES OF: " + connector.getHostName(), e);
            }
            // Copied into a final local so the posted lambda can capture it, because messages is
            // reassigned above.
            final MessageFactoryData.Message[] routerMessages = messages;
            mainHandler.post(() -> finishCheck(connector, routerMessages));
        }).start();
    }

    @Override
    protected void netconfErrorAction(Connector connector, NetConfTransportEventAction action, Exception e) {
        // A transport error finishes the router like a failed read: its connection is closed and
        // its id is counted off, but no notification is shown.
        mainHandler.post(() -> finishCheck(connector, null));
    }

    /**
     * Finish the check of one router: close its connection, notify the user of its messages not
     * yet displayed and stop the service when no check is left.
     *
     * @param connector connector of the router
     * @param messages  messages of the router or null if they could not be read
     */
    private void finishCheck(Connector connector, MessageFactoryData.Message[] messages) {
        // The connection is closed first, so even a router that was already counted off does not
        // keep its connection open.
        disconnect(connector);
        // remove returns false when this router was already finished, for example an error
        // reported after its messages were handled, so a second report neither notifies again nor
        // stops the service twice.
        if (!pendingRouterIds.remove(connector.getRouterId())) {
            return;
        }
        if (messages != null) {
            final List<MessageFactoryData.Message> newMessages = new ArrayList<>();
            for (MessageFactoryData.Message message : messages) {
                if (!message.isDisplayed()) {
                    newMessages.add(message);
                }
            }
            // Called for every router whose messages were read, with only the messages not yet
            // displayed, and so also with an empty array when all of them were displayed.
            NotificationUtility.createNotification(this, connector.getRouterId(), newMessages.toArray(new MessageFactoryData.Message[newMessages.size()]));
        }
        // Example: with three routers the set shrinks 3, 2, 1, 0, and only the third finish
        // reaches stopSelf.
        if (pendingRouterIds.isEmpty()) {
            stopSelf();
        }
    }
}
