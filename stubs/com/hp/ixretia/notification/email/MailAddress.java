/*
 * Stand-in for the host server's mail notification platform: one recipient of a mail.
 */
package com.hp.ixretia.notification.email;

public class MailAddress {

    private final String address;
    private final MailRecipientType recipientType;
    private final MailAddressType addressType;

    public MailAddress(String address, MailRecipientType recipientType, MailAddressType addressType) {
        this.address = address;
        this.recipientType = recipientType;
        this.addressType = addressType;
    }

    public String toString() {
        return addressType + ": " + address + " (" + recipientType + ")";
    }
}
