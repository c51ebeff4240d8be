/*
 * A class with no fields or methods of its own.
 */
package org.linphone.conference.remote;

public class MailSender {
}
