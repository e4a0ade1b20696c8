package com.brinelin.server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES cipher built from a passphrase. The instance that main creates is kept as NAGASAKTI for
 * LicenseChecking.
 */
public class DesEncrypter {

    static DesEncrypter NAGASAKTI;
    private final Cipher ecipher;

    public DesEncrypter(String passPhrase) throws GeneralSecurityException {
        DESKeySpec keySpec = new DESKeySpec(passPhrase.getBytes(StandardCharsets.UTF_8));
        ecipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        ecipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec));
        NAGASAKTI = this;
    }

    // Returns the Base64 text of the encrypted UTF-8 bytes of value
    public String encrypt(String value) throws IllegalBlockSizeException, BadPaddingException {
        return Base64.getEncoder().encodeToString(ecipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }
}
