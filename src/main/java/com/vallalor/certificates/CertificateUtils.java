/*
 * Static helpers for X.509 certificates. One path strips the PEM markers from base64 text, decodes
 * it, parses it with the JDK CertificateFactory, and searches the subject alternative names for
 * the principal name stored under OID_PRINCIPAL_NAME inside an otherName entry. The other path
 * loads a certificate from a file or string, adding PEM markers to bare base64 first. It then runs
 * the supplied certificate validators and key validators, and the first one to throw stops the
 * load with ValidationException. writePasswordToFile and the hex formatter share no state with
 * either path.
 */
package com.vallalor.certificates;

import com.vallalor.certificates.validation.exceptions.ValidationException;
import com.vallalor.certificates.validators.CertificateValidator;
import com.vallalor.certificates.validators.KeyValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CertificateUtils Helper class.
 */
public class CertificateUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateUtils.class);
    private static final String BEGIN_CERTIFICATE = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERTIFICATE = "-----END CERTIFICATE-----";
    /**
     * Type tag that X509Certificate.getSubjectAlternativeNames puts first in an otherName entry;
     * for that type the second element is the DER-encoded value as a byte array.
     */
    private static final int OID_OTHER_NAME = 0;
    private static final String OID_PRINCIPAL_NAME = "1.3.6.1.4.1.311.20.2.3"; // UPN
    private static final String X_509 = "X.509";

    /**
     * Removes both marker strings (they contain no regex metacharacters) and base64-decodes the
     * rest; null input gives null. The commons-codec decoder skips characters outside the base64
     * alphabet, such as the line breaks of a PEM body.
     */
    public static byte[] getDecodedCertificate(String base64EncodedCertificate) {
        if (base64EncodedCertificate != null) {
            base64EncodedCertificate = base64EncodedCertificate.replaceAll(BEGIN_CERTIFICATE, "");
            base64EncodedCertificate = base64EncodedCertificate.replaceAll(END_CERTIFICATE, "");

            return new Base64().decode(base64EncodedCertificate);
        }

        return null;
    }

    /**
     * Writes each byte as a backslash and two uppercase hex digits, e.g. bytes 0x30, 0xFF give
     * "\30\FF". Formatter treats a Byte as 8 bits, so negative bytes print unsigned. Null gives
     * null, and an empty array gives an empty string.
     */
    public static String getCertificateFormattedInHex(byte[] certificate) {
        if (certificate != null) {
            StringBuilder certificateFormattedInHex = new StringBuilder();

            for (byte b : certificate) {
                certificateFormattedInHex.append(String.format("\\%02X", b));
            }

            return certificateFormattedInHex.toString();
        }

        return null;
    }

    /**
     * Returns the first principal name found in an otherName alternative name. It returns null for
     * null input, for a certificate with no alternative names, or when nothing matches. Any
     * exception is logged and also yields null instead of propagating.
     */
    public static String getUpnFromCertificate(String base64EncodedCertificate) {
        try {
            Collection<List<?>> subjectAlternativeNames = getSubjectAlternativeNamesFromCertificate(
                    base64EncodedCertificate);
            if (subjectAlternativeNames != null) {
                for (List<?> subjectAlternativeName : subjectAlternativeNames) {
                    int oid = (Integer) subjectAlternativeName.get(0);
                    if (oid == OID_OTHER_NAME) {
                        // The otherName value is a DER sequence holding the type OID followed by
                        // its tagged value. The ASN.1 stream is closed after each entry.
                        try (ASN1InputStream asn1InputStream
                                     = new ASN1InputStream((byte[]) subjectAlternativeName.get(1))) {
                            ASN1Sequence asn1Sequence = (ASN1Sequence) asn1InputStream.readObject();
                            Enumeration<?> objects = asn1Sequence.getObjects();
                            String principalFromEnumeration = getPrincipalFromEnumeration(objects);

                            if (principalFromEnumeration != null) {
                                return principalFromEnumeration;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Exception in getUpnFromCertificate", ex);
        }

        return null;
    }

    /**
     * Walks the sequence until it finds OID_PRINCIPAL_NAME and takes the element right after it.
     * That element wraps the value in two nested tagged objects, which are unwrapped in turn to
     * reach a DER UTF8 string. Returns null if the OID never appears.
     */
    private static String getPrincipalFromEnumeration(Enumeration<?> objects) {
        while (objects.hasMoreElements()) {
            Object next = objects.nextElement();
            if (next instanceof ASN1ObjectIdentifier) {
                ASN1ObjectIdentifier asn1ObjectIdentifier = (ASN1ObjectIdentifier) next;
                if (asn1ObjectIdentifier.getId().equals(OID_PRINCIPAL_NAME)) {
                    ASN1TaggedObject asn1TaggedObject1 = (ASN1TaggedObject) objects.nextElement();
                    ASN1TaggedObject asn1TaggedObject2 = (ASN1TaggedObject) asn1TaggedObject1.getObject();
                    DERUTF8String derUTF8String = (DERUTF8String) asn1TaggedObject2.getObject();

                    return derUTF8String.getString();
                }
            }
        }

        return null;
    }

    /**
     * Null input gives null. The JDK also returns null when the certificate has no subject
     * alternative name extension, which is why the caller checks for null.
     */
    private static Collection<List<?>> getSubjectAlternativeNamesFromCertificate(String base64EncodedCertificate)
            throws CertificateException,
            CertificateParsingException {
        byte[] decodedCertificate = getDecodedCertificate(base64EncodedCertificate);

        if (decodedCertificate == null) {
            return null;
        }

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodedCertificate);
        CertificateFactory certificateFactory = CertificateFactory.getInstance(X_509);
        X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(byteArrayInputStream);

        return certificate.getSubjectAlternativeNames();
    }

    /**
     * Creates the file if it is missing and sets owner-only read and write before any content goes
     * in. An existing file has its permissions reset, and PrintWriter truncates it before writing
     * the password with no trailing newline. I/O failures are rethrown as RuntimeException.
     */
    public static void writePasswordToFile(Path path, String password) {
        File file = path.toFile();
        try {
            // Create the file first, so that the permissions below apply to it before the password is written
            file.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Remove access for everyone
        file.setExecutable(false, false);
        file.setReadable(false, false);
        file.setWritable(false, false);
        // Then grant the owner read and write access
        file.setExecutable(false);
        file.setReadable(true);
        file.setWritable(true);

        try (PrintWriter printWriter = new PrintWriter(path.toFile())) {
            printWriter.write(password);
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads Cert From file.
     *
     * @param filePath       the file path
     * @param certValidators the certValidators
     * @param keyValidators  the keyValidators
     * @return loaded certificate
     */
    public static X509Certificate getCertificateFromFile(String filePath,
                                                         List<CertificateValidator> certValidators,
                                                         List<KeyValidator> keyValidators)
            throws IOException, CertificateException, ValidationException {
        String certificateContent = new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8);
        return getCertificateFromString(certificateContent, certValidators, keyValidators);
    }

    /**
     * Parses first, then validates. A parse failure throws CertificateException before any
     * validator runs, so a certificate is returned only after every validator accepts it.
     */
    public static X509Certificate getCertificateFromString(String certificateContent,
                                                           List<CertificateValidator> certValidators,
                                                           List<KeyValidator> keyValidators)
            throws CertificateException, ValidationException {
        X509Certificate certificate = loadCertificateFromString(certificateContent);
        validateCertificate(certValidators, keyValidators, certificate);
        return certificate;
    }

    private static X509Certificate loadCertificateFromString(String certificate)
            throws CertificateException {
        CertificateFactory factory = CertificateFactory.getInstance(X_509);
        return (X509Certificate) factory.generateCertificate(
                new ByteArrayInputStream(formatCert(certificate).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Bare base64 gets the markers added: "MIIB..." becomes the begin marker, a newline, "MIIB..."
     * and then the end marker. Text that already contains the begin marker passes through
     * unchanged.
     */
    private static String formatCert(String certificate) {
        if (certificate.contains(BEGIN_CERTIFICATE)) {
            return certificate;
        } else {
            return BEGIN_CERTIFICATE + "\n" + certificate + END_CERTIFICATE;
        }
    }


    /**
     * Runs every certificate validator in list order, then each key validator on the public key.
     * Empty lists mean no checks.
     */
    private static void validateCertificate(List<CertificateValidator> certValidators,
                                            List<KeyValidator> keyValidators, X509Certificate certificate)
            throws ValidationException {

        for (CertificateValidator validator : certValidators) {
            validator.validate(certificate);
        }

        for (KeyValidator keyValidator : keyValidators) {
            keyValidator.validate(certificate.getPublicKey());
        }
    }

}
