/*
 * Stand-in for the host server's notification platform: a notification could not be built.
 */
package com.hp.ixretia.notification;

import org.hp.ixretia.localization.L10n;

public class NotificationException extends Exception {

    private final L10n l10n;

    public NotificationException(L10n l10n) {
        super(l10n.toString());
        this.l10n = l10n;
    }

    public L10n getL10n() {
        return l10n;
    }
}
