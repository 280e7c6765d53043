package com.vallalor.certificates;

import static com.vallalor.certificates.TestCertificates.load;
import static com.vallalor.certificates.TestCertificates.selfSigned;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.apache.commons.lang.NotImplementedException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The facade runs on Linux here, with CONTAINER_ENABLED and DATA_DIR set by the build (see pom.xml).
 */
class CertManagerTest {

    @TempDir
    Path m_dir;

    @Test
    void addsReadsAndRemovesTrustedCertificates() throws Exception {
        selfSigned(m_dir, "one").withKeyAlgorithm("rsa:2048").run();
        selfSigned(m_dir, "two").withKeyAlgorithm("rsa:2048").run();
        Certificate one = load(m_dir.resolve("one.pem"));
        Certificate two = load(m_dir.resolve("two.pem"));

        CertManager certManager = new CertManager();
        certManager.addCertificateToTrustedStore(one, "cluster-1", false);
        certManager.addCertificateToTrustedStore(two, "cluster-2", true);

        assertTrue(Files.exists(Paths.get(System.getenv("DATA_DIR"), "config", "tableauservicesmanagerca.jks")));
        assertEquals(one, certManager.getTrustedKeyStore().getCertificate("tableauservicesmanagerca-cluster-1"));
        assertEquals(two, CertManager.getDefaultTrustedKeyStore().getCertificate("tableauservicesmanagerca-cluster-2"));

        certManager.removeCertificateFromTrustedStore(one, "cluster-1");
        KeyStore trusted = CertManager.getDefaultTrustedKeyStore();
        assertFalse(trusted.containsAlias("tableauservicesmanagerca-cluster-1"));
        assertTrue(trusted.containsAlias("tableauservicesmanagerca-cluster-2"));

        assertThrows(NotImplementedException.class, certManager::getOsTrustedKeyStore);
    }

    @Test
    void removeWithoutKeystoreDoesNothing() throws Exception {
        Path keystore = m_dir.resolve("config").resolve("tableauservicesmanagerca.jks");
        new LinuxCertManager(keystore).removeCertificateFromTrustedStore(null, "cluster-1");
        assertFalse(Files.exists(keystore.getParent()));
    }

    @Test
    void pemEncodingDecodesToTheSameCertificate() throws Exception {
        selfSigned(m_dir, "pem").withKeyAlgorithm("rsa:2048").run();
        Certificate certificate = load(m_dir.resolve("pem.pem"));

        String pem = CertManager.encodeCertificateToPEM(certificate);

        assertTrue(pem.startsWith("-----BEGIN CERTIFICATE-----\r\n"));
        assertEquals(certificate, CertManager.decodeCertificate(pem));
    }
}
