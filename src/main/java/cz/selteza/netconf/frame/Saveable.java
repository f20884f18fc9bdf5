/*
 * Exposes child nodes by unique name so Save can serialize them.
 */
package cz.selteza.netconf.frame;

import java.util.Set;

interface Saveable extends Assignable {

	Set<String> getUniqueNames();

	Object getElementByUniqueName(String uniqueName);

}
