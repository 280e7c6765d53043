package com.vallalor.certificates;

import static com.vallalor.certificates.TestCertificates.loadKeyStore;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeytoolCommandTest {

    private static final Path KEYTOOL = Paths.get(System.getProperty("java.home"), "bin", "keytool");
    private static final String PASSWORD = "change it";

    @TempDir
    Path m_dir;

    @Test
    void generatesKeyPairThenImportsIntoPkcs12AndDeletesIt() throws Exception {
        Path dir = Files.createDirectory(m_dir.resolve("key tool"));
        Path jks = dir.resolve("server.jks");
        Path p12 = dir.resolve("server.p12");
        Path passwordFile = dir.resolve("password");
        CertificateUtils.writePasswordToFile(passwordFile, PASSWORD);

        new KeytoolCommand.Builder(KEYTOOL).addGenKeyPair().addAlias("server").addDName("CN=server, O=Example Org")
                .addKeyalg("RSA").addKeysize(2048).addValidity(1)
                .addKeystore(jks).addStoretype("JKS").addStorepassFromFile(passwordFile).addKeypass(passwordFile)
                .build().run();
        new KeytoolCommand.Builder(KEYTOOL).addImportKeystore().addNoPrompt()
                .addSrcKeystore(jks).addSrcStoreType("JKS").addSrcStorepass(passwordFile)
                .addDestKeystore(p12).addDestStoreType("PKCS12").addDestStorepass(passwordFile)
                .build().run();
        new KeytoolCommand.Builder(KEYTOOL).addDelete().addAlias("server")
                .addKeystore(jks).addStorepass(PASSWORD)
                .build().run();

        KeyStore pkcs12 = loadKeyStore(p12, "PKCS12", PASSWORD);
        assertTrue(pkcs12.isKeyEntry("server"));
        assertEquals("CN=server,O=Example Org",
                ((X509Certificate) pkcs12.getCertificate("server")).getSubjectX500Principal().getName());
        assertFalse(loadKeyStore(jks, "JKS", PASSWORD).containsAlias("server"));
    }

    @Test
    void failingCommandThrowsWithExitCode() {
        KeytoolCommand list = new KeytoolCommand.Builder(KEYTOOL).addList()
                .addKeystore(m_dir.resolve("missing.jks")).addStorepass(PASSWORD).build();

        KeytoolCommand.KeytoolErrorException e = assertThrows(KeytoolCommand.KeytoolErrorException.class, list::run);
        assertNotEquals(0, e.getErrorCode());
    }

    @Test
    void redactsStorePassword() {
        KeytoolCommand.Builder builder = new KeytoolCommand.Builder(KEYTOOL).addList().addStorepass("secret").addAlias("server");

        String shown = builder.build().redactPassword(builder.m_command);

        assertTrue(shown.contains("--storepass, ******, -alias, server"), shown);
        assertFalse(shown.contains("secret"), shown);
    }
}
