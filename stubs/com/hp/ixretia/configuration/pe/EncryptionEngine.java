/*
 * Stand-in for the host server's password encryption platform: AES-GCM keyed by the SHA-256 of the
 * passphrase that its PassphraseLoader gives. The text form is Base64 of the IV and the cipher text.
 */
package com.hp.ixretia.configuration.pe;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionEngine {

    private static final int IV_LENGTH = 12;

    private PassphraseLoader passphraseLoader;

    public void setPassphraseLoader(PassphraseLoader passphraseLoader) {
        this.passphraseLoader = passphraseLoader;
    }

    String encrypt(String plainText) throws PasswordEncryptionException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = run(Cipher.ENCRYPT_MODE, iv, plainText.getBytes(StandardCharsets.UTF_8));
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
        System.arraycopy(cipherText, 0, result, IV_LENGTH, cipherText.length);
        return Base64.getEncoder().encodeToString(result);
    }

    String decrypt(String encrypted) throws PasswordEncryptionException {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            byte[] plain = run(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH), Arrays.copyOfRange(data, IV_LENGTH, data.length));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new PasswordEncryptionException(e);
        }
    }

    private byte[] run(int mode, byte[] iv, byte[] input) throws PasswordEncryptionException {
        try {
            byte[] passphrase = passphraseLoader.getPasswordProtectionPassphrase().getBytes(StandardCharsets.UTF_8);
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(passphrase), 16);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new PasswordEncryptionException(e);
        }
    }
}
