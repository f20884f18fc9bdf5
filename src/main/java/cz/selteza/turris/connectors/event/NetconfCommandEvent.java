/*
 * An immutable value object carrying a command and its optional string data across the event bus
 * from the user interface to the NETCONF service.
 */
package cz.selteza.turris.connectors.event;

import cz.selteza.turris.connectors.DataRefreshService.NetConfServiceCommand;

/**
 * Event which asks the NETCONF service to perform a command (e.g. reboot the router or dismiss a
 * message). DataRefreshService runs the command with the data given here.
 */
public class NetconfCommandEvent {

    /**
     * Command to perform.
     */
    private final NetConfServiceCommand netConfServiceCommand;
    /**
     * Data of the command (e.g. message id) or null when the command needs none.
     */
    private final String data;

    /**
     * Create command event without data.
     *
     * @param netConfServiceCommand command to perform
     */
    public NetconfCommandEvent(NetConfServiceCommand netConfServiceCommand) {
        // Delegates with null data, so getData returns null for commands such as REBOOT that take
        // none.
        this(netConfServiceCommand, null);
    }

    /**
     * Create command event.
     *
     * @param netConfServiceCommand command to perform
     * @param data                  data for the command
     */
    public NetconfCommandEvent(NetConfServiceCommand netConfServiceCommand, String data) {
        // Both fields are final and set only here, so an event cannot change after it is posted.
        this.netConfServiceCommand = netConfServiceCommand;
        this.data = data;
    }

    /**
     * Get command to perform.
     *
     * @return command
     */
    public NetConfServiceCommand getNetConfServiceCommand() {
        return netConfServiceCommand;
    }

    /**
     * Get data of the command.
     *
     * @return data or null
     */
    public String getData() {
        return data;
    }
}
