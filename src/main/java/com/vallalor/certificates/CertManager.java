/*
 * Chooses a Windows or Linux certificate delegate and forwards the trust-store operations to it;
 * any other OS throws NotImplementedException. Static helpers turn a certificate into PEM text and
 * parse X.509 text back, so encodeCertificateToPEM output can be fed to decodeCertificate. A
 * trusted KeyStore can also be fetched statically without keeping an instance.
 */
package com.vallalor.certificates;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facade class. Delegates to OS-specific implementations.
 */
public class CertManager implements ICertManagerDelegate {

    protected static final String PEM_CERT_HEADER = "-----BEGIN CERTIFICATE-----";
    protected static final String PEM_CERT_FOOTER = "-----END CERTIFICATE-----";
    /**
     * The MIME encoder rounds the line length down to a multiple of 4; 76 already is one, so each
     * full body line holds 76 Base64 characters.
     */
    protected static final int PEM_LINE_LENGTH = 76;
    protected static final String PEM_LINE_SEPARATOR = "\r\n";
    /**
     * Passing these bytes to the encoder makes body lines wrap with the same CRLF that follows the
     * header.
     */
    protected static final byte[] PEM_LINE_SEPARATOR_BYTES = PEM_LINE_SEPARATOR.getBytes(Charset.forName("UTF-8"));
    private static Logger s_logger = LoggerFactory.getLogger(CertManager.class);

    /**
     * Set once in the constructor, and every instance override forwards to it.
     */
    protected final ICertManagerDelegate m_delegate;

    public CertManager() {
        m_delegate = initializeCertDelegate();
    }

    /**
     * This runs from the constructor, so a subclass override runs before the subclass's own fields
     * are set. Windows is checked before Linux.
     */
    protected ICertManagerDelegate initializeCertDelegate() {
        if (SystemUtils.IS_OS_WINDOWS) {
            return new WindowsCertManager();
        } else if (SystemUtils.IS_OS_LINUX) {
            return new LinuxCertManager();
        } else {
            throw new NotImplementedException();
        }
    }

    @Override
    public void addCertificateToTrustedStore(Certificate certificate, String clusterId,
                                             boolean addToRootStore) throws Exception {
        m_delegate.addCertificateToTrustedStore(certificate, clusterId, addToRootStore);
    }

    @Override
    public void removeCertificateFromTrustedStore(Certificate certificate, String clusterId) throws Exception {
        m_delegate.removeCertificateFromTrustedStore(certificate, clusterId);
    }

    @Override
    public KeyStore getTrustedKeyStore() {
        return m_delegate.getTrustedKeyStore();
    }

    public static String encodeCertificateToPEM(Certificate certificate) {
        StringBuilder output = new StringBuilder();

        try {
            // PEM format: header, newline, base64 content, newline, footer
            output.append(PEM_CERT_HEADER).append(PEM_LINE_SEPARATOR);
            // A 1000-byte DER encoding becomes 1336 Base64 characters: 17 lines of 76 and one of
            // 44. The encoder adds no separator after the last line, so one is appended before the
            // footer.
            output.append(Base64.getMimeEncoder(PEM_LINE_LENGTH, PEM_LINE_SEPARATOR_BYTES)
                    .encodeToString(certificate.getEncoded()))
                    .append(PEM_LINE_SEPARATOR);
            output.append(PEM_CERT_FOOTER);

        } catch (CertificateEncodingException ceex) {
            // Wrapping it unchecked lets callers skip a throws clause.
            throw new RuntimeException(ceex);
        }

        return output.toString();
    }

    public static Certificate decodeCertificate(String encodedContent) {
        // A null argument fails here with NullPointerException, before anything is logged.
        Preconditions.checkNotNull(encodedContent);
        Certificate cert;
        s_logger.debug("Creating certificate from encoded string");
        // The factory reads one certificate from the stream, either DER or Base64 between the
        // BEGIN and END lines. Closing the stream can raise IOException, which is caught below.
        try (InputStream certStream = new ByteArrayInputStream(encodedContent.getBytes(StandardCharsets.UTF_8))) {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            cert = certFactory.generateCertificate(certStream);
        } catch (CertificateException | IOException e) {
            String message = "Failed to generate the certificate";
            s_logger.error(message, e);
            // The cause is logged and then kept in the unchecked exception.
            throw new RuntimeException(e);
        }
        return cert;
    }

    /**
     * Returns the trusted KeyStore of a freshly created OS-specific delegate,
     * without needing a CertManager instance.
     */
    public static KeyStore getDefaultTrustedKeyStore() {

        // Repeats the OS choice, but builds a new delegate on every call, so a subclass override
        // of initializeCertDelegate has no effect here.
        ICertManagerDelegate delegate = null;
        if (SystemUtils.IS_OS_WINDOWS) {
            delegate = new WindowsCertManager();
        } else if (SystemUtils.IS_OS_LINUX) {
            delegate = new LinuxCertManager();
        } else {
            throw new NotImplementedException();
        }
        return delegate.getTrustedKeyStore();
    }

    @Override
    public KeyStore getOsTrustedKeyStore() {
        return m_delegate.getOsTrustedKeyStore();
    }
}
