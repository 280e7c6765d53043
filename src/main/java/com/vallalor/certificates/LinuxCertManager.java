/*
 * Linux implementation of the trust-store delegate, which keeps trusted certificates in a private
 * keystore file through a PrivateKeystoreCertManager that uses a lock file under /tmp. Adding,
 * removing and reading trusted certificates all forward to that manager, keyed by cluster ID.
 * There is no OS root store: a root-store request is only logged, and getOsTrustedKeyStore throws.
 * The no-argument constructor picks the keystore directory from environment variables. Container
 * mode, signalled by CONTAINER_ENABLED, uses the DATA_DIR config directory or a fixed fallback.
 */
package com.vallalor.certificates;

import com.google.common.annotations.VisibleForTesting;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.apache.commons.lang.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Linux-specific certificate KeyStore management.
 */
public class LinuxCertManager implements ICertManagerDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger(LinuxCertManager.class);

    // Path to the CA keystore file root
    private static final Path S_LINUX_CA_FILE_DIR = Paths.get("/etc/opt/tableau/tableau_server");
    /**
     * Resolved once when the class loads. It is DATA_DIR/config when DATA_DIR is set, otherwise a
     * fixed config directory.
     */
    private static final Path S_LINUX_CA_FILE_DIR_ON_CONTAINER = System.getenv("DATA_DIR") != null ?
            Paths.get(System.getenv("DATA_DIR"), "config") : Paths.get("/var/opt/tableau/tableau_server", "config");
    private static final Path S_LOCKFILE_DIR = Paths.get("/tmp");

    private final PrivateKeystoreCertManager m_privateKeystoreCertManager;

    public LinuxCertManager() {
        this(getDefaultKeyStorePath());
    }

    @VisibleForTesting
    public LinuxCertManager(Path keystorePath) {
        LOGGER.trace("Creating LinuxCertManager({})", keystorePath);

        m_privateKeystoreCertManager =
                new PrivateKeystoreCertManager(keystorePath, S_LOCKFILE_DIR.resolve(PrivateKeystoreCertManager.S_DEFAULT_LOCKFILE_NAME));
    }

    @Override
    public void addCertificateToTrustedStore(Certificate certificate,
                                             String clusterId,
                                             boolean addToRootStore) throws Exception {
        // The flag only adds a log line; the certificate still goes into the private keystore.
        if (addToRootStore) {
            LOGGER.info("OS root store not supported on Linux. Skipping adding to OS root store.");
        }
        m_privateKeystoreCertManager.addCertificateToPrivateKeystore(certificate, clusterId);
    }

    @Override
    public void removeCertificateFromTrustedStore(Certificate certificate, String clusterId) throws Exception {
        m_privateKeystoreCertManager.removeCertificateFromPrivateKeystore(clusterId);
    }

    @Override
    public KeyStore getTrustedKeyStore() {
        return  m_privateKeystoreCertManager.getPrivateKeystore();
    }

    @Override
    public KeyStore getOsTrustedKeyStore() {
        // OS root store is not supported on Linux
        throw new NotImplementedException("OS root store not supported on Linux.");
    }

    /**
     * Picks the container or host directory, then appends the default keystore file name.
     */
    private static Path getDefaultKeyStorePath() {
        Path caFileDir = isServerRunningInSupportedContainer() ? S_LINUX_CA_FILE_DIR_ON_CONTAINER : S_LINUX_CA_FILE_DIR;
        return caFileDir.resolve(PrivateKeystoreCertManager.S_DEFAULT_KEYSTORE_NAME);
    }

    /**
     * True whenever CONTAINER_ENABLED is set, whatever its value. It is read each time the method
     * is called.
     */
    public static boolean isServerRunningInSupportedContainer() {
        // Container mode is signalled by the CONTAINER_ENABLED environment variable
        if (System.getenv("CONTAINER_ENABLED") != null) {
            return true;
        }
        return false;
    }
}
