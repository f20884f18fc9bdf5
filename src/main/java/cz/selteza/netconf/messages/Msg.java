/*
 * Declares the single validate check that message types implement.
 */
package cz.selteza.netconf.messages;

interface Msg {

	boolean validate();

}
