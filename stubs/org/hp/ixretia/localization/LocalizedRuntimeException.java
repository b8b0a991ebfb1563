/*
 * Stand-in for the host server's localization platform: an unchecked exception with a localized
 * message.
 */
package org.hp.ixretia.localization;

public class LocalizedRuntimeException extends RuntimeException {

    public LocalizedRuntimeException(L10n message, Throwable cause) {
        super(message.toString(), cause);
    }
}
