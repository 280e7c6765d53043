/*
 * Manages trusted certificates on Windows by pairing the operating system's ROOT store, changed
 * through the certutil command-line tool, with a private keystore held by a
 * PrivateKeystoreCertManager built at construction. Adding writes the certificate to the ROOT
 * store first, when requested, and then to the private keystore; removal runs in the opposite
 * order. Both certutil paths share the same executor setup: a one-minute watchdog, captured output
 * and a manual exit-code check that turns a non-zero code into an exception.
 */
package com.vallalor.certificates;

import com.google.common.base.Throwables;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.time.Duration;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsCertManager implements ICertManagerDelegate {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsCertManager.class);
    private static final String S_WINDOWS_ROOT_KEYSTORE = "Windows-ROOT";
    private static final Duration CERTUTIL_TIMEOUT = Duration.ofMinutes(1);

    private final PrivateKeystoreCertManager m_privateKeystoreCertManager;

    /**
     * Creates a new WindowsCertManager.
     */
    WindowsCertManager() {
        LOGGER.trace("Creating WindowsCertManager()");
        // The lock file sits in the directory named by the TEMP environment variable, so that
        // variable must be set when this object is built.
        Path lockFilePath = Paths.get(System.getenv("TEMP")).resolve(PrivateKeystoreCertManager.S_DEFAULT_LOCKFILE_NAME);
        m_privateKeystoreCertManager = new PrivateKeystoreCertManager(getPrivateKeystorePath(), lockFilePath);
    }

    @Override
    public void addCertificateToTrustedStore(Certificate certificate, String clusterId, boolean addToRootStore) throws Exception {
        // If certutil fails, the exception propagates before the private keystore is touched, so
        // that keystore is not updated.
        if (addToRootStore) {
            addCertificateToOsRootStore(certificate);
        }

        m_privateKeystoreCertManager.addCertificateToPrivateKeystore(certificate, clusterId);
    }

    private void addCertificateToOsRootStore(Certificate certificate) throws Exception {
        // Creates a file with prefix "ssl.cer" and the default ".tmp" suffix; certutil reads the
        // certificate's DER encoding from it.
        Path certificateFilePath = Files.createTempFile("ssl.cer", null);
        // Write cert to temp file
        try (FileOutputStream os = new FileOutputStream(certificateFilePath.toFile())) {
            os.write(certificate.getEncoded());
        }

        try {
            CommandLine certUtilCommand = new CommandLine("certutil");
            certUtilCommand.addArgument("-addstore");
            certUtilCommand.addArgument("root");
            certUtilCommand.addArgument(certificateFilePath.toString());

            // The SHA-1 hex digest of the encoded certificate is the thumbprint that certutil also
            // uses to identify the entry, as in the removal path.
            String thumbprint = DigestUtils.sha1Hex(certificate.getEncoded());
            LOGGER.info("Adding certificate to Windows-ROOT store, thumbprint: {}", thumbprint);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
            Executor executor = new DefaultExecutor();
            // Clearing the accepted exit values stops execute from throwing on a non-zero code, so
            // the code is returned and checked below instead.
            executor.setExitValues(null);
            executor.setStreamHandler(new PumpStreamHandler(outputStream));
            // The watchdog kills certutil after 60000 ms, so a hung process cannot block the
            // caller indefinitely.
            executor.setWatchdog(new ExecuteWatchdog(CERTUTIL_TIMEOUT.toMillis()));
            final int exitValue = executor.execute(certUtilCommand);
            if (exitValue != 0 || LOGGER.isDebugEnabled()) {
                if (outputStream.size() > 0) {
                    LOGGER.debug("certutil output: {}", outputStream.toString("UTF-8"));
                }
            }
            if (exitValue != 0) {
                String error = String
                    .format("Error while running certutil. Error Code %d. See output above for details.", exitValue);
                throw new CertificateException(error);
            }
        } catch (Exception e) {
            // Unchecked exceptions are rethrown unchanged, while checked ones, including the
            // CertificateException above, are wrapped in a RuntimeException.
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so the temporary certificate file is always deleted
            // once certutil has finished or failed.
            Files.delete(certificateFilePath);
        }
    }

    @Override
    public void removeCertificateFromTrustedStore(Certificate certificate, String clusterId) throws Exception {
        // The private keystore entry is removed by cluster id alone, while the OS store entry is
        // matched by the certificate's thumbprint.
        m_privateKeystoreCertManager.removeCertificateFromPrivateKeystore(clusterId);
        removeCertificateFromOsStore(certificate);
    }

    /**
     * Removes the certificate from the Windows ROOT store using certutil
     *
     * @param certificate  The certificate to remove from the store
     */
    private void removeCertificateFromOsStore(Certificate certificate) {
        try {
            String thumbprint = DigestUtils.sha1Hex(certificate.getEncoded());

            CommandLine certUtilCommand = new CommandLine("certutil");
            certUtilCommand.addArgument("-delstore");
            certUtilCommand.addArgument("root");
            // Passing the 40-character SHA-1 thumbprint lets certutil delete the entry without
            // writing a certificate file.
            certUtilCommand.addArgument(thumbprint);

            LOGGER.info("Removing certificate: " + thumbprint);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);

            Executor executor = new DefaultExecutor();
            executor.setExitValues(null);
            executor.setStreamHandler(new PumpStreamHandler(outputStream));
            executor.setWatchdog(new ExecuteWatchdog(CERTUTIL_TIMEOUT.toMillis()));

            final int exitValue = executor.execute(certUtilCommand);
            if (exitValue != 0 || LOGGER.isDebugEnabled()) {
                if (outputStream.size() > 0) {
                    LOGGER.debug("certutil output: {}", outputStream.toString("UTF-8"));
                }
            }
            if (exitValue != 0) {
                String error = String
                    .format("Error while running certutil. Error Code %d. See output above for details.", exitValue);
                throw new CertificateException(error);
            }
        } catch (Exception e) {
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public KeyStore getOsTrustedKeyStore() {
        LOGGER.debug("Loading CA certificates from Windows ROOT store.");
        KeyStore keyStore;
        try {
            // The Windows-ROOT type gives read access to the operating system's ROOT store through
            // the Java platform's Windows crypto provider.
            keyStore = KeyStore.getInstance(S_WINDOWS_ROOT_KEYSTORE);
        } catch (KeyStoreException e) {
            LOGGER.error("Failed to get keystore instance", e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }

        try {
            // This keystore type takes no stream or password, so both are null; each call returns
            // a newly loaded instance.
            keyStore.load(null, null);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            LOGGER.error("Failed to load keystore", e);
            Throwables.throwIfUnchecked(e);
            throw new RuntimeException(e);
        }

        return keyStore;
    }

    @Override
    public KeyStore getTrustedKeyStore() {
        // Returns the private keystore, which holds certificates added through this class rather
        // than the operating system's ROOT store.
        return m_privateKeystoreCertManager.getPrivateKeystore();
    }

    public static Path getPrivateKeystorePath() {
        // Builds the path from the ALLUSERSPROFILE environment variable, so the keystore location
        // is shared by all users; the constructor also depends on this path.
        return Paths.get(System.getenv("ALLUSERSPROFILE")).resolve("Tableau").resolve("Tableau Server").resolve(PrivateKeystoreCertManager.S_DEFAULT_KEYSTORE_NAME);
    }
}
