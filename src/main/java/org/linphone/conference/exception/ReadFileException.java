/*
 * An unchecked exception with no fields or constructors of its own.
 */
package org.linphone.conference.exception;

public class ReadFileException extends RuntimeException {
}
