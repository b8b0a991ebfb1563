/*
 * Stand-in for the host server's mail notification platform: a mail's subject and body, resolved
 * from the messages TYPE.subject and TYPE.body through resolveMessageRef.
 */
package com.hp.ixretia.notification.email;

import com.hp.ixretia.notification.NotificationException;

import java.util.MissingResourceException;

import org.hp.ixretia.localization.L10n;

public class MailMessage {

    private static final String BUNDLE = "com.hp.ixretia.notification.email.mail";

    private final String subject;
    private final String body;

    public MailMessage(String type, Object[] subjectParameters, Object[] bodyParameters) throws NotificationException {
        subject = resolve(type + ".subject", subjectParameters);
        body = resolve(type + ".body", bodyParameters);
    }

    private String resolve(String msgId, Object[] parameters) throws NotificationException {
        try {
            return resolveMessageRef(msgId, parameters).getString();
        } catch (MissingResourceException e) {
            throw new NotificationException(new L10n(BUNDLE, "ERROR_CantResolveMessage_P1", new Object[]{msgId}));
        }
    }

    protected L10n resolveMessageRef(String msgId, Object[] parameters) {
        return new L10n(BUNDLE, msgId, parameters);
    }

    public String toString() {
        return "Subject: " + subject + "\n" + body;
    }
}
