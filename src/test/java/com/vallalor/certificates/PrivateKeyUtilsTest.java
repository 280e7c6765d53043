package com.vallalor.certificates;

import static com.vallalor.certificates.TestCertificates.openssl;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.certificates.validation.exceptions.RSAKeySizeInvalidException;
import com.vallalor.certificates.validators.impl.RsaKeySizeValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyException;
import java.security.PrivateKey;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrivateKeyUtilsTest {

    private static final String PASSPHRASE = "secret";

    @TempDir
    static Path s_dir;

    private static PrivateKey s_key;

    @BeforeAll
    static void makeKeys() throws Exception {
        String pkcs1 = s_dir.resolve("pkcs1.key").toString();
        openssl("genrsa", "-traditional", "-out", pkcs1, "2048");
        openssl("pkcs8", "-topk8", "-nocrypt", "-in", pkcs1, "-out", s_dir.resolve("pkcs8.key").toString());
        openssl("rsa", "-traditional", "-aes128", "-passout", "pass:" + PASSPHRASE, "-in", pkcs1,
                "-out", s_dir.resolve("pkcs1-encrypted.key").toString());
        openssl("pkcs8", "-topk8", "-v2", "aes-256-cbc", "-passout", "pass:" + PASSPHRASE, "-in", pkcs1,
                "-out", s_dir.resolve("pkcs8-encrypted.key").toString());
        s_key = read("pkcs1.key", null);
    }

    private static PrivateKey read(String file, String passphrase) throws Exception {
        return PrivateKeyUtils.getPrivateKeyFromFile(s_dir.resolve(file).toString(), passphrase,
                List.of(new RsaKeySizeValidator(2048)));
    }

    @Test
    void readsPkcs1AndPkcs8Keys() throws Exception {
        assertEquals("RSA", s_key.getAlgorithm());
        assertEquals(s_key, read("pkcs8.key", null));
    }

    @Test
    void readsEncryptedKeysWithPassphrase() throws Exception {
        assertEquals(s_key, read("pkcs1-encrypted.key", PASSPHRASE));
        assertEquals(s_key, read("pkcs8-encrypted.key", PASSPHRASE));
    }

    @Test
    void refusesEncryptedKeyWithoutPassphrase() {
        for (String file : List.of("pkcs1-encrypted.key", "pkcs8-encrypted.key")) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> read(file, null));
            assertInstanceOf(KeyException.class, e.getCause());
        }
    }

    @Test
    void refusesFileThatIsNotPem() throws Exception {
        Files.writeString(s_dir.resolve("not-pem.key"), "not a key");

        assertThrows(IllegalArgumentException.class, () -> read("not-pem.key", null));
    }

    @Test
    void refusesKeyThatValidatorRefuses() throws Exception {
        openssl("genrsa", "-out", s_dir.resolve("small.key").toString(), "1024");

        RSAKeySizeInvalidException e = assertThrows(RSAKeySizeInvalidException.class, () -> read("small.key", null));
        assertEquals(1024, e.getKeySize());
    }
}
