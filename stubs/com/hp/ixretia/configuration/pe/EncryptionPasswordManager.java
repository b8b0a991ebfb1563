/*
 * Stand-in for the host server's password encryption platform: encrypts and decrypts values with
 * its engine.
 */
package com.hp.ixretia.configuration.pe;

public class EncryptionPasswordManager {

    private EncryptionEngine engine;

    public void setEngine(EncryptionEngine engine) {
        this.engine = engine;
    }

    public String encrypt(String plainText) {
        try {
            return engine.encrypt(plainText);
        } catch (PasswordEncryptionException e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String encrypted) throws PasswordEncryptionException {
        return engine.decrypt(encrypted);
    }
}
