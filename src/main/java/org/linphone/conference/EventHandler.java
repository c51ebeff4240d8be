/*
 * Single-method callback that receives one string, its parameter named finalAddress.
 */
package org.linphone.conference;

public interface EventHandler {
    public void handle(String finalAddress);
}
