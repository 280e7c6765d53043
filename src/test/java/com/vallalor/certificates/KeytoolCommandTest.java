package com.vallalor.certificates;

import static com.vallalor.certificates.TestCertificates.loadKeyStore;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static com.vallalor.certificates.TestCertificates.loadKeyStore;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static com.vallalor.certificates.TestCertificates.loadKeyStore;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static com.vallalor.certificates.TestCertificates.loadKeyStore;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeytoolCommandTest {

    private static final Path KEYTOOL = Paths.get(System.getProperty("java.home"), "bin", "keytool");
    private static final String PASSWORD = "changeit";

    @TempDir
    Path m_dir;

    @Test
    void generatesKeyPairThenImportsIntoPkcs12AndDeletesIt() throws Exception {
        Path jks = m_dir.resolve("server.jks");
        Path p12 = m_dir.resolve("server.p12");
        Path passwordFile = m_dir.resolve("password");
        CertificateUtils.writePasswordToFile(passwordFile, PASSWORD);

        new KeytoolCommand.Builder(KEYTOOL).addGenKeyPair().addAlias("server").addDName("CN=server")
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

        assertTrue(loadKeyStore(p12, "PKCS12", PASSWORD).isKeyEntry("server"));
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
