package com.vallalor.certificates;

import static com.vallalor.certificates.TestCertificates.load;
import static com.vallalor.certificates.TestCertificates.selfSigned;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vallalor.certificates.validation.exceptions.CertificateDigestBlocklistException;
import com.vallalor.certificates.validation.exceptions.CertificateSignatureBlocklistException;
import com.vallalor.certificates.validation.exceptions.EcdsaEllipticCurveSizeInvalidException;
import com.vallalor.certificates.validation.exceptions.RSAKeySizeInvalidException;
import com.vallalor.certificates.validators.CertificateValidator;
import com.vallalor.certificates.validators.KeyValidator;
import com.vallalor.certificates.validators.impl.CertificateDigestAlgorithmValidator;
import com.vallalor.certificates.validators.impl.CertificateSignatureAlgorithmValidator;
import com.vallalor.certificates.validators.impl.EcdsaEllipticCurveSizeValidator;
import com.vallalor.certificates.validators.impl.RsaKeySizeValidator;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateUtilsTest {

    @TempDir
    static Path s_dir;

    private static Path s_rsaPem;
    private static Path s_ecPem;

    @BeforeAll
    static void makeCertificates() throws Exception {
        selfSigned(s_dir, "rsa").withKeyAlgorithm("rsa:2048").run();
        selfSigned(s_dir, "ec").withKeyAlgorithm("ec").withPKeyOpt("ec_paramgen_curve:prime256v1").run();
        s_rsaPem = s_dir.resolve("rsa.pem");
        s_ecPem = s_dir.resolve("ec.pem");
    }

    @Test
    void loadsCertificateThatPassesAllValidators() throws Exception {
        X509Certificate certificate = CertificateUtils.getCertificateFromFile(s_rsaPem.toString(),
                List.of(new CertificateDigestAlgorithmValidator(Set.of("md5", "sha1")),
                        new CertificateSignatureAlgorithmValidator(Set.of("sha1withrsa"))),
                List.of(new RsaKeySizeValidator(2048), new EcdsaEllipticCurveSizeValidator(256)));

        assertEquals(load(s_rsaPem), certificate);
    }

    @Test
    void loadsBareBase64Body() throws Exception {
        String body = Files.readString(s_rsaPem)
                .replace("-----BEGIN CERTIFICATE-----\n", "")
                .replace("-----END CERTIFICATE-----\n", "");

        assertEquals(load(s_rsaPem), CertificateUtils.getCertificateFromString(body, List.of(), List.of()));
    }

    @Test
    void eachValidatorRefusesWithItsOwnException() {
        assertThrows(CertificateDigestBlocklistException.class,
                () -> loadRsa(List.of(new CertificateDigestAlgorithmValidator(Set.of("sha256"))), List.of()));
        assertThrows(CertificateSignatureBlocklistException.class,
                () -> loadRsa(List.of(new CertificateSignatureAlgorithmValidator(Set.of("sha256withrsa"))), List.of()));

        RSAKeySizeInvalidException rsa = assertThrows(RSAKeySizeInvalidException.class,
                () -> loadRsa(List.of(), List.of(new RsaKeySizeValidator(4096))));
        assertEquals(2048, rsa.getKeySize());
        assertEquals(4096, rsa.getMinAllowedKeySize());

        EcdsaEllipticCurveSizeInvalidException ec = assertThrows(EcdsaEllipticCurveSizeInvalidException.class,
                () -> CertificateUtils.getCertificateFromFile(s_ecPem.toString(), List.of(),
                        List.of(new EcdsaEllipticCurveSizeValidator(384))));
        assertEquals(256, ec.getEllipticCurveSize());
        assertEquals(384, ec.getMinAllowedEllipticCurveSize());
    }

    private static void loadRsa(List<CertificateValidator> certValidators, List<KeyValidator> keyValidators)
            throws Exception {
        CertificateUtils.getCertificateFromFile(s_rsaPem.toString(), certValidators, keyValidators);
    }

    @Test
    void readsUpnFromSubjectAlternativeNames() throws Exception {
        selfSigned(s_dir, "upn").withKeyAlgorithm("rsa:2048")
                .withExtension("subjectAltName", "otherName:1.3.6.1.4.1.311.20.2.3;UTF8:user@example.com")
                .run();

        assertEquals("user@example.com", CertificateUtils.getUpnFromCertificate(Files.readString(s_dir.resolve("upn.pem"))));
        assertNull(CertificateUtils.getUpnFromCertificate(Files.readString(s_rsaPem)));
    }

    @Test
    void decodesAndFormatsCertificates() throws Exception {
        assertArrayEquals(load(s_rsaPem).getEncoded(), CertificateUtils.getDecodedCertificate(Files.readString(s_rsaPem)));
        assertEquals("\\30\\82\\0A", CertificateUtils.getCertificateFormattedInHex(new byte[] {0x30, (byte) 0x82, 0x0A}));
    }

    @Test
    void writesPasswordFileReadableByItsOwnerOnly() throws Exception {
        Path file = s_dir.resolve("password");

        CertificateUtils.writePasswordToFile(file, "secret");

        assertEquals("secret", Files.readString(file));
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
    }
}
