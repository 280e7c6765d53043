package windows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;

/**
 * Stand-in for the KeyStore type "Windows-ROOT" that Windows' JDK serves, for running
 * WindowsCertManager on a host that is not Windows. It reads the root store folder kept by the
 * certutil stand-in, stubs/certutil: each file of $ALLUSERSPROFILE/Windows-ROOT is one certificate.
 */
public class WindowsRootProvider extends Provider {

    public WindowsRootProvider() {
        super("WindowsRootStub", "1.0", "Stand-in for the Windows-ROOT KeyStore");
        put("KeyStore.Windows-ROOT", RootStoreSpi.class.getName());
    }

    /**
     * A KeyStore whose load(null, null) holds each certificate of the root store folder.
     */
    public static class RootStoreSpi extends PKCS12KeyStoreSpi.BCPKCS12KeyStore {

        @Override
        public void engineLoad(InputStream stream, char[] password)
                throws IOException, NoSuchAlgorithmException, CertificateException {
            super.engineLoad(stream, password);
            Path store = Paths.get(System.getenv("ALLUSERSPROFILE"), "Windows-ROOT");
            if (!Files.isDirectory(store)) {
                return;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            try (DirectoryStream<Path> files = Files.newDirectoryStream(store, "*.cer")) {
                for (Path file : files) {
                    String thumbprint = file.getFileName().toString().replace(".cer", "");
                    try (InputStream in = Files.newInputStream(file)) {
                        engineSetCertificateEntry(thumbprint, factory.generateCertificate(in));
                    }
                }
            } catch (KeyStoreException e) {
                throw new IOException(e);
            }
        }
    }
}
