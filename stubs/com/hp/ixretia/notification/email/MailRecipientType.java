/*
 * Stand-in for the host server's mail notification platform: what a mail address names.
 */
package com.hp.ixretia.notification.email;

public enum MailRecipientType {
    USER
}
