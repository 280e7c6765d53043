package com.vallalor.certificates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Makes the tests' certificates and keys at test time, with the openssl found on the PATH.
 */
final class TestCertificates {

    static final Path OPENSSL = Arrays.stream(System.getenv("PATH").split(File.pathSeparator))
            .map(dir -> Paths.get(dir, "openssl").toAbsolutePath())
            .filter(Files::isExecutable)
            .findFirst()
            .orElseThrow(() -> new IllegalStateException("openssl is not on the PATH"));

    private TestCertificates() {
    }

    /**
     * A self-signed certificate command writing dir/name.pem and its unencrypted key dir/name.key;
     * the caller adds the key algorithm and runs it.
     */
    static OpenSslWrapper.Pkcs10Command selfSigned(Path dir, String name) {
        return new OpenSslWrapper(OPENSSL).pkcs10(true)
                .withNoDes()
                .withX509()
                .withValidity(1)
                .withSubjectName("/CN=" + name)
                .withKeyOut(dir.resolve(name + ".key"))
                .withCertOut(dir.resolve(name + ".pem"));
    }

    static X509Certificate load(Path pem) throws Exception {
        return (X509Certificate) CertManager.decodeCertificate(Files.readString(pem));
    }

    static KeyStore loadKeyStore(Path path, String type, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(path)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    /**
     * Runs openssl directly, for the inputs that the library's wrapper doesn't make.
     */
    static void openssl(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = OPENSSL.toString();
        System.arraycopy(args, 0, command, 1, args.length);
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
