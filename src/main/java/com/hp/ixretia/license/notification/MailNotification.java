package com.hp.ixretia.license.notification;

import com.hp.ixretia.audit.Event;
import com.hp.ixretia.audit.EventDispatcher;
import com.hp.ixretia.audit.EventFactory;
import com.hp.ixretia.audit.EventResult;
import com.hp.ixretia.license.L10nLm;
import com.hp.ixretia.notification.NotificationException;
import com.hp.ixretia.notification.TargetType;
import com.hp.ixretia.notification.email.MailAddress;
import com.hp.ixretia.notification.email.MailAuditEvent;
import com.hp.ixretia.notification.email.MailMessage;
import com.hp.ixretia.notification.email.PAMailNotification;

import java.util.List;

import org.hp.ixretia.localization.L10n;

/**
 * Mail notification for License Manager.
 *
 */
public class MailNotification extends PAMailNotification {

    /**
     * Constructs a <code>MailNotification</code> using <code>L10nLm</code> for message resolving.
     *
     * @param notificationType name of notification type. The value is
     *  used as a base for resolving message and subject from the resources.
     * @param userRecepients list of the users recepients
     * @param from e-mail address of the sender
     * @param subjectParameters parameters of email message subject
     * @param bodyParameters parameters of email message body
     */
    public MailNotification(String notificationType, List<MailAddress> userRecepients,
                            MailAddress from, Object[] subjectParameters, Object[] bodyParameters) {
        // The superclass gets a null final argument; the e-mail message is registered below
        // instead so it resolves through L10nLm.
        super(notificationType, userRecepients, from, subjectParameters, bodyParameters, null);

        // A failure to build the message does not abort construction: it is reported as a failed
        // mail audit event and no EMAIL message is registered.
        try {
			messages.put(TargetType.EMAIL.toString(), createMailMessage(notificationType, subjectParameters,
					bodyParameters));
		} catch (NotificationException e) {
			Event ae = EventFactory.getInstance().createEvent(
					MailAuditEvent.getEventDescriptor(),
					MailAuditEvent.FAILED, EventResult.ERROR,
					null, e.getL10n().toString());
			EventDispatcher.fire(ae);
		}
    }

    /**
     * Builds a message whose subject and body references are resolved against the License Manager
     * resources rather than the default ones.
     */
    protected MailMessage createMailMessage(String notificationType, Object[] subjectParameters, Object[] bodyParameters)
            throws NotificationException {
        return new MailMessage(notificationType, subjectParameters, bodyParameters) {

            protected L10n resolveMessageRef(String msgId, Object[] parameters) {
                return new L10nLm(msgId, parameters);
            }

        };
    }
}
