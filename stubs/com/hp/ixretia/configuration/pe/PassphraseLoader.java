/*
 * Stand-in for the host server's password encryption platform: gives the passphrase that keys the
 * encryption.
 */
package com.hp.ixretia.configuration.pe;

public interface PassphraseLoader {

    public String getPasswordProtectionPassphrase() throws PasswordEncryptionException;
}
