package com.vallalor.certificates;

import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Certificate management delegate specification. For OS-specific implementations.
 */
public interface ICertManagerDelegate {

    /**
     * Adds certificate to the trusted KeyStore.
     */
    void addCertificateToTrustedStore(Certificate certificate, String clusterId,
                                      boolean addToRootStore) throws Exception;

    /**
     * Removes certificate from the trusted KeyStore.
     */
    void removeCertificateFromTrustedStore(Certificate certificate, String clusterId) throws Exception;

    /**
     * Returns OS-specific KeyStore instance.
     */
    KeyStore getTrustedKeyStore();

    /**
     * Returns the OS root trust-store KeyStore instance.
     */
    KeyStore getOsTrustedKeyStore();
}
