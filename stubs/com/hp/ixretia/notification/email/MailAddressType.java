/*
 * Stand-in for the host server's mail notification platform: the header a recipient stands in.
 */
package com.hp.ixretia.notification.email;

public enum MailAddressType {
    TO
}
