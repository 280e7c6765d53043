package com.vallalor.certificates;

import static com.vallalor.certificates.TestCertificates.OPENSSL;
import static com.vallalor.certificates.TestCertificates.load;
import static com.vallalor.certificates.TestCertificates.loadKeyStore;
import static com.vallalor.certificates.TestCertificates.openssl;
import static com.vallalor.certificates.TestCertificates.selfSigned;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.exec.ExecuteException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenSslWrapperTest {

    private final OpenSslWrapper m_openSsl = new OpenSslWrapper(OPENSSL);

    @TempDir
    Path m_dir;

    @BeforeEach
    void useFolderWithSpace() throws Exception {
        m_dir = Files.createDirectory(m_dir.resolve("open ssl"));
    }

    @Test
    void signsCsrWithCaAndExportsPkcs12() throws Exception {
        selfSigned(m_dir, "root ca").withKeyAlgorithm("rsa:2048").withExtension("basicConstraints", "critical,CA:TRUE").run();
        m_openSsl.csr().withKeyAlgorithm("rsa:2048").withSubjectName("/O=Example Org/CN=server").withNoEncryption()
                .withKeyOut(m_dir.resolve("server.key")).withCsrOut(m_dir.resolve("server.csr")).run();
        Files.writeString(m_dir.resolve("ext.cnf"), "[server]\nextendedKeyUsage=serverAuth\n");

        m_openSsl.x509().withRequest().withInputFile(m_dir.resolve("server.csr"))
                .withCA(m_dir.resolve("root ca.pem")).withCAKey(m_dir.resolve("root ca.key"))
                .withCASerial(m_dir.resolve("ca.srl")).withCACreateSerial()
                .withExtFile(m_dir.resolve("ext.cnf")).withExtensions("server")
                .withSha256().withValidity(1).withOutputFile(m_dir.resolve("server.pem")).run();
        m_openSsl.x509().withInputFile(m_dir.resolve("server.pem")).withOutFormat("DER")
                .withOutputFile(m_dir.resolve("server.der")).run();

        X509Certificate ca = load(m_dir.resolve("root ca.pem"));
        X509Certificate server;
        try (InputStream in = Files.newInputStream(m_dir.resolve("server.der"))) {
            server = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        server.verify(ca.getPublicKey());
        assertEquals("CN=root ca", server.getIssuerX500Principal().getName());
        assertEquals("CN=server,O=Example Org", server.getSubjectX500Principal().getName());
        assertEquals("SHA256withRSA", server.getSigAlgName());
        assertEquals("1.3.6.1.5.5.7.3.1", server.getExtendedKeyUsage().get(0));
        assertTrue(Files.exists(m_dir.resolve("ca.srl")));

        Path passwordFile = m_dir.resolve("password");
        CertificateUtils.writePasswordToFile(passwordFile, "secret");
        m_openSsl.pkcs12().withExport().withAlias("server")
                .withInputFile(m_dir.resolve("server.pem")).withInputKeyFile(m_dir.resolve("server.key"))
                .withPasswordOut(passwordFile).withOutputFile(m_dir.resolve("server.p12")).run();

        KeyStore pkcs12 = loadKeyStore(m_dir.resolve("server.p12"), "PKCS12", "secret");
        assertTrue(pkcs12.isKeyEntry("server"));
        assertEquals(server, pkcs12.getCertificate("server"));
    }

    @Test
    void convertsKeyToPkcs8() throws Exception {
        openssl("genrsa", "-traditional", "-out", m_dir.resolve("pkcs1.key").toString(), "2048");

        m_openSsl.convertKeyToPkcs8().withKeyIn(m_dir.resolve("pkcs1.key")).withNoEncryption()
                .withKeyOut(m_dir.resolve("pkcs8.key")).run();

        assertTrue(Files.readString(m_dir.resolve("pkcs8.key")).startsWith("-----BEGIN PRIVATE KEY-----"));
    }

    @Test
    void failingCommandThrowsExecuteException() {
        OpenSslWrapper.X509Command command = m_openSsl.x509().withInputFile(m_dir.resolve("missing.pem"))
                .withOutputFile(m_dir.resolve("out.pem"));

        assertThrows(ExecuteException.class, command::run);
    }
}
