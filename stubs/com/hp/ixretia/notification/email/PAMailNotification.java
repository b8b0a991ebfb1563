/*
 * Stand-in for the host server's mail notification platform: a mail of a notification type to its
 * recipients, with its message for each target in messages.
 */
package com.hp.ixretia.notification.email;

import com.hp.ixretia.notification.Notification;
import com.hp.ixretia.notification.TargetType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PAMailNotification implements Notification {

    protected Map<String, MailMessage> messages = new HashMap<String, MailMessage>();

    private final String notificationType;
    private final List<MailAddress> recipients;
    private final MailAddress from;

    /**
     * A null mailMessage registers no e-mail message.
     */
    public PAMailNotification(String notificationType, List<MailAddress> recipients, MailAddress from,
                              Object[] subjectParameters, Object[] bodyParameters, MailMessage mailMessage) {
        this.notificationType = notificationType;
        this.recipients = recipients;
        this.from = from;
        if (mailMessage != null) {
            messages.put(TargetType.EMAIL.toString(), mailMessage);
        }
    }

    public String toString() {
        return "mail " + notificationType + " from " + from + " to " + recipients + "\n" + messages.get(TargetType.EMAIL.toString());
    }
}
