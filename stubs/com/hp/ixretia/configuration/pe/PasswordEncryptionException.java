/*
 * Stand-in for the host server's password encryption platform: a value could not be encrypted or
 * decrypted.
 */
package com.hp.ixretia.configuration.pe;

public class PasswordEncryptionException extends Exception {

    public PasswordEncryptionException(Throwable cause) {
        super(cause);
    }
}
