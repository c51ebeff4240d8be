/* Stand-in of the linphone engine's call end reasons. */
package org.linphone.core;

public enum Reason {
    None, Declined, IOError, ServerTimeout, Unknown
}
