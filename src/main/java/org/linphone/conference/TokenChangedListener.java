/*
 * A single callback with no arguments; implementers react inside tokenChange.
 */
package org.linphone.conference;

public interface TokenChangedListener  {
    public void tokenChange();
}
