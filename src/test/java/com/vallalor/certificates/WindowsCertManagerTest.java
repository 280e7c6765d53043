package com.vallalor.certificates;

import static com.vallalor.certificates.TestCertificates.load;
import static com.vallalor.certificates.TestCertificates.selfSigned;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import windows.WindowsRootProvider;

/**
 * Runs on the Windows stand-ins of stubs/: certutil on the PATH and the Windows-ROOT KeyStore provider.
 */
class WindowsCertManagerTest {

    @Test
    void addsToAndRemovesFromOsRootStore(@TempDir Path dir) throws Exception {
        Security.addProvider(new WindowsRootProvider());
        selfSigned(dir, "windows").withKeyAlgorithm("rsa:2048").run();
        Certificate certificate = load(dir.resolve("windows.pem"));
        String thumbprint = DigestUtils.sha1Hex(certificate.getEncoded());
        WindowsCertManager certManager = new WindowsCertManager();

        certManager.addCertificateToTrustedStore(certificate, "cluster-1", true);

        assertEquals(certificate, certManager.getTrustedKeyStore().getCertificate("tableauservicesmanagerca-cluster-1"));
        assertEquals(certificate, certManager.getOsTrustedKeyStore().getCertificate(thumbprint));

        certManager.removeCertificateFromTrustedStore(certificate, "cluster-1");

        assertFalse(certManager.getTrustedKeyStore().containsAlias("tableauservicesmanagerca-cluster-1"));
        assertFalse(certManager.getOsTrustedKeyStore().containsAlias(thumbprint));

        // Added without the OS root store: certutil fails on remove, after the private keystore entry is gone
        certManager.addCertificateToTrustedStore(certificate, "cluster-1", false);
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> certManager.removeCertificateFromTrustedStore(certificate, "cluster-1"));
        assertInstanceOf(CertificateException.class, e.getCause());
        assertFalse(certManager.getTrustedKeyStore().containsAlias("tableauservicesmanagerca-cluster-1"));
    }
}
