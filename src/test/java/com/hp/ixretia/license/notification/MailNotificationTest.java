/*
 * Builds license mails by message name and checks their printed form: the subject and body come
 * from the license messages with the arguments filled in, and a name with no messages gives a mail
 * with null text plus one failed-mail audit event.
 */
package com.hp.ixretia.license.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.ixretia.license.LogCapture;
import com.hp.ixretia.notification.email.MailAddress;
import com.hp.ixretia.notification.email.MailAddressType;
import com.hp.ixretia.notification.email.MailRecipientType;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class MailNotificationTest {

    private static final List<MailAddress> TO = List.of(new MailAddress("alice", MailRecipientType.USER, MailAddressType.TO));

    @Test
    void subjectAndBodyComeFromTheLicenseMessages() {
        String mail = new MailNotification("LicenseWeekToExpiration", TO, null, new Object[0],
                new Object[]{"http://localhost:8080/", new Date(0)}).toString();
        assertTrue(mail.contains("TO: alice"), mail);
        assertTrue(mail.contains("Subject: License expires within a week\n"), mail);
        // The URL from the second argument array is placed into the body.
        assertTrue(mail.contains("Enter a new license key at http://localhost:8080/."), mail);
    }

    @Test
    void aMessageThatCannotBeBuiltFiresAFailedMailEvent() {
        try (LogCapture audit = new LogCapture("AUDIT")) {
            String mail = new MailNotification("LicenseUnknown", TO, null, new Object[0], new Object[0]).toString();
            // Lookup uses the name plus ".subject", so an unknown name fails there and the failure
            // goes to the audit log.
            assertTrue(mail.endsWith("\nnull"), mail);
            assertEquals(1, audit.messages.size());
            assertTrue(audit.messages.get(0).startsWith("event 20100 notification.mail FAILED ERROR"), audit.messages.get(0));
            assertTrue(audit.messages.get(0).contains("LicenseUnknown.subject cannot be resolved"), audit.messages.get(0));
        }
    }
}
