/*
 * Reads a private key from a PEM file and returns it as a Java PrivateKey, after registering a
 * BouncyCastle provider once when the class initializes. getPrivateKeyFromFile parses the first
 * PEM object. getPrivateKey picks a conversion by that object's type, decrypting with the
 * passphrase where needed. validatePrivateKey then runs the supplied validators on the result.
 * Parse and conversion failures are rethrown as IllegalArgumentException, while I/O and validation
 * errors propagate to the caller.
 */
package com.vallalor.certificates;

import com.google.common.base.Strings;
import com.vallalor.certificates.validation.exceptions.ValidationException;
import com.vallalor.certificates.validators.KeyValidator;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivateKeyUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PrivateKeyUtils.class);
    /**
     * Set once by the static block to "BCFIPS" or "BC", and passed to every JcaPEMKeyConverter so
     * conversions use whichever provider was actually registered.
     */
    private static String providerNickname;

    static
    {
        try
        {
            // The FIPS provider is loaded by class name, so its absence surfaces as a catchable
            // Throwable here. Any such failure falls back to the regular BouncyCastle provider.
            Class<?> bcfipsKlass = Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider");
            Security.addProvider((Provider) bcfipsKlass.getDeclaredConstructor().newInstance());
            providerNickname = "BCFIPS";
        }
        catch (Throwable t)
        {
            try
            {
                Class<?> bcKlass = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
                Security.addProvider((Provider) bcKlass.getDeclaredConstructor().newInstance());
            }
            catch (Throwable t2)
            {
                // If neither provider loads, class initialization fails, so every later use of
                // PrivateKeyUtils in this class loader fails as well.
                throw new RuntimeException("Looking for BCFIPS or BC. Both failed to load. Dependency problem?", t2);
            }
            providerNickname = "BC";
        }

        LOGGER.debug("Added BouncyCastle security provider '" + providerNickname + "'");
    }

    public static PrivateKey getPrivateKeyFromFile(String keyFilePath, String privateKeyPassphrase, List<KeyValidator> validators) throws IOException , KeyException, ValidationException {
        try (FileReader fileReader = new FileReader(new File(keyFilePath))) {
            PEMParser pemParser = new PEMParser(fileReader);
            // Only the first PEM object in the file is read, and any later objects are ignored;
            // readObject returns null when no PEM object is found, as with an empty file.
            Object pemEncodedPrivateKey = pemParser.readObject();

            if (pemEncodedPrivateKey == null)
            {
                throw new IllegalArgumentException("File does not use PEM format");
            }

            PrivateKey privateKey = getPrivateKey(pemEncodedPrivateKey, privateKeyPassphrase);
            validatePrivateKey(validators, privateKey);
            return privateKey;
        }
        catch (PEMException ex)
        {
            // Only the message of the PEMException is kept; its cause is not chained.
            throw new IllegalArgumentException(ex.getMessage());
        }
    }

    /**
     * The four branches cover OpenSSL-style key pairs, plain or encrypted, and PKCS#8 keys, plain
     * or encrypted; for a key pair only the private half is returned.
     */
    private static PrivateKey getPrivateKey(Object pemEncodedKeyRepresentation, String privateKeyPassPhrase)
    {
        try
        {
            JcaPEMKeyConverter jcaKeyConverter = new JcaPEMKeyConverter().setProvider(providerNickname);

            if (pemEncodedKeyRepresentation instanceof PEMEncryptedKeyPair)
            {
                LOGGER.debug("Encryption private key is an encrypted keypair");
                // A null or empty passphrase is rejected before decryption; the KeyException is
                // caught below and rethrown as IllegalArgumentException "Failed to read the
                // private key".
                if (Strings.isNullOrEmpty(privateKeyPassPhrase))
                {
                    throw new KeyException("Password needed to decrypt PEMEncryptedKeyPair");
                }
                PEMDecryptorProvider pemDecryptorProvider = new JcePEMDecryptorProviderBuilder().build(privateKeyPassPhrase.toCharArray());
                PEMKeyPair pemKeyPair = ((PEMEncryptedKeyPair) pemEncodedKeyRepresentation).decryptKeyPair(pemDecryptorProvider);
                KeyPair keyPair = jcaKeyConverter.getKeyPair(pemKeyPair);
                return keyPair.getPrivate();
            }
            else if (pemEncodedKeyRepresentation instanceof PEMKeyPair)
            {
                PEMKeyPair pemKeyPair = (PEMKeyPair) pemEncodedKeyRepresentation;
                KeyPair keyPair = jcaKeyConverter.getKeyPair(pemKeyPair);
                return keyPair.getPrivate();
            }
            else if (pemEncodedKeyRepresentation instanceof PrivateKeyInfo)
            {
                return jcaKeyConverter.getPrivateKey((PrivateKeyInfo) pemEncodedKeyRepresentation);
            }
            else if (pemEncodedKeyRepresentation instanceof PKCS8EncryptedPrivateKeyInfo)
            {
                if (Strings.isNullOrEmpty(privateKeyPassPhrase))
                {
                    throw new KeyException("Password needed to decrypt PKCS8EncryptedPrivateKeyInfo");
                }

                InputDecryptorProvider decryptorProvider = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(privateKeyPassPhrase.toCharArray());
                PrivateKeyInfo privateKeyInfo = ((PKCS8EncryptedPrivateKeyInfo) pemEncodedKeyRepresentation).decryptPrivateKeyInfo(decryptorProvider);
                return jcaKeyConverter.getPrivateKey(privateKeyInfo);
            }
            else
            {
                // Reached for any other PEM object, such as a certificate, so passing a
                // certificate file fails here.
                throw new KeyException("Unexpected type " + pemEncodedKeyRepresentation.getClass().getSimpleName());
            }
        }
        catch (PEMException ex)
        {
            throw new IllegalArgumentException("Error converting keypair", ex);
        }
        catch (Exception ex)
        {
            throw new IllegalArgumentException("Failed to read the private key", ex);
        }
    }

    private static void validatePrivateKey(List<KeyValidator> validators, PrivateKey privateKey) throws ValidationException
    {
        // Validators run in list order and the first that throws stops the rest; an empty list
        // accepts any key, while a null list throws NullPointerException.
        for (KeyValidator keyValidator : validators) {
            keyValidator.validate(privateKey);
        }
    }
}
