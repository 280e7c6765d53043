/*
 * Reads the certificate at the path in the first argument, passing one list with a
 * digest-algorithm validator and one with RSA and ECDSA key-size validators, and ends with status
 * 1 if a ValidationException is thrown. Otherwise a new CertManager receives the certificate with
 * the second argument, and every alias of its trusted keystore is printed.
 */
import com.vallalor.certificates.CertManager;
import com.vallalor.certificates.CertificateUtils;
import com.vallalor.certificates.validation.exceptions.ValidationException;
import com.vallalor.certificates.validators.impl.CertificateDigestAlgorithmValidator;
import com.vallalor.certificates.validators.impl.EcdsaEllipticCurveSizeValidator;
import com.vallalor.certificates.validators.impl.RsaKeySizeValidator;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Loads a PEM certificate with validators, adds it to the trusted keystore under a cluster id
 * and prints the aliases of that keystore.
 * Usage: TrustStoreExample.java CERT_FILE CLUSTER_ID
 */
public class TrustStoreExample {

    public static void main(String[] args) throws Exception {
        X509Certificate certificate;
        try {
            // Only ValidationException is caught, so a missing argument throws
            // ArrayIndexOutOfBoundsException out of main.
            certificate = CertificateUtils.getCertificateFromFile(args[0],
                    List.of(new CertificateDigestAlgorithmValidator(Set.of("md5", "sha1"))),
                    List.of(new RsaKeySizeValidator(2048), new EcdsaEllipticCurveSizeValidator(256)));
        } catch (ValidationException e) {
            System.out.println("Certificate refused: " + e.getMessage());
            System.exit(1);
            // The compiler doesn't know System.exit never returns, so without this return the
            // certificate used below would not be definitely assigned.
            return;
        }

        CertManager certManager = new CertManager();
        certManager.addCertificateToTrustedStore(certificate, args[1], false);

        KeyStore trustedKeyStore = certManager.getTrustedKeyStore();
        // Collections.list copies the Enumeration into a List so a for-each loop can walk it.
        for (String alias : Collections.list(trustedKeyStore.aliases())) {
            System.out.println(alias);
        }
    }
}
