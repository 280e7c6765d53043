package com.vallalor.certificates;

import com.google.common.base.Throwables;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Very simple certificate manager that manages certificates in an access controlled private
 * JKS certificate keystore ( i.e. _not_ the one owned by the JVM )
 * 
 */
public class PrivateKeystoreCertManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(PrivateKeystoreCertManager.class);

    /**
     * File name used for the managed keystore.
     */
    public static final String S_DEFAULT_KEYSTORE_NAME = "tableauservicesmanagerca.jks";

    public static final String S_DEFAULT_LOCKFILE_NAME = ".tableauservicesmanagerca-lockfile";

    private static final String S_KEYSTORE_TYPE = "JKS";

    /**
     * Used both to load and to store the keystore; it must match the password of any existing
     * file.
     */
    private static final String JVM_KEYSTORE_PWD = "changeit";

    /**
     * Prefix for alias names. Full name is of the
     * form S_ALIAS_PREFIX + clusterId
     */
    public static final String S_ALIAS_PREFIX = "tableauservicesmanagerca-";

    private final Path m_keystorePath;
    private final Path m_lockFilePath;

    /**
     * Primary constructor
     * @param keystorePath the path on disk where this class will persist and manage certificates
     * @param lockFilePath the path on disk where this class will persist a lockfile
     */
    PrivateKeystoreCertManager(Path keystorePath, Path lockFilePath)
    {
        LOGGER.trace("Constructing PrivateKeystoreCertManager({}, {})", keystorePath, lockFilePath);
        m_keystorePath = keystorePath;
        m_lockFilePath = lockFilePath;
    }

    /**
     * Read, modify and write all happen under one file lock so concurrent processes don't
     * overwrite each other's entries. An existing entry with the same alias is replaced.
     */
    protected void addCertificateToPrivateKeystore(Certificate certificate, String clusterId)
        throws Exception
    {
        String alias = S_ALIAS_PREFIX + clusterId;

        try (FileChannel lockChannel = lockKeystore())
        {
            KeyStore keystore = getPrivateKeystore();
            LOGGER.info("Adding certificate {} to {}", alias, m_keystorePath);
            keystore.setCertificateEntry(alias, certificate);
            saveKeyStore(keystore);
        }
    }

    protected void removeCertificateFromPrivateKeystore(String clusterId)
        throws Exception
    {
        // With no keystore there is nothing to remove, so no lock file or directories are created.
        if (!Files.exists(m_keystorePath))
        {
            return;
        }

        try (FileChannel lockChannel = lockKeystore())
        {
            KeyStore keystore = getPrivateKeystore();
            LOGGER.info("Removing certificate {} from {}", S_ALIAS_PREFIX + clusterId, m_keystorePath);
            keystore.deleteEntry(S_ALIAS_PREFIX + clusterId);
            saveKeyStore(keystore);
        }
    }

    /**
     * Saves the keystore; the caller holds the lock from {@link #lockKeystore()}, taken before it read the keystore.
     * @param keystore the keystore to save
     * @throws Exception if the keystore can't be written
     */
    protected void saveKeyStore(KeyStore keystore) throws Exception
    {
        LOGGER.info("Saving {}", m_keystorePath);
        // Overwrites the file in place.
        try (FileOutputStream fos = new FileOutputStream(m_keystorePath.toFile()))
        {
            keystore.store(fos, JVM_KEYSTORE_PWD.toCharArray());
        }

        // Makes the file readable by all users; the boolean result is ignored.
        m_keystorePath.toFile().setReadable(true,false); //change file permissions to read for all

        LOGGER.info("Keystore saved");
    }

    /**
     * Locks the lock file, which stays in place for the processes that wait on it.
     * @return the lock file's channel; closing it releases the lock
     */
    private FileChannel lockKeystore() throws IOException
    {
        ensureKeystoreLocation();

        LOGGER.info("Getting a lock on {}", m_lockFilePath);
        // The exclusive lock blocks until other processes release it. The lock file is never
        // deleted. Within one JVM, a second overlapping lock throws OverlappingFileLockException
        // instead of waiting.
        FileChannel fc = FileChannel.open(m_lockFilePath, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        fc.lock();
        LOGGER.info("Lock acquired");
        return fc;
    }

    /**
     * A missing file yields an empty in-memory keystore; nothing is written until saveKeyStore.
     */
    protected KeyStore getPrivateKeystore()
    {
        if (!Files.exists(m_keystorePath))
        {

            try {
                return createEmptyKeyStore();
            } catch (Exception exc) {
                // Unchecked exceptions are rethrown as is; checked ones are wrapped in
                // RuntimeException.
                Throwables.throwIfUnchecked(exc);
                throw new RuntimeException(exc);
            }
        }

        try (FileInputStream fis = new FileInputStream(m_keystorePath.toString()))
        {
            LOGGER.debug("Loading certificates: {}", m_keystorePath);
            KeyStore privateKeyStore = KeyStore.getInstance(S_KEYSTORE_TYPE);
            privateKeyStore.load(fis, JVM_KEYSTORE_PWD.toCharArray());
            return privateKeyStore;
        }
        catch (Exception exc)
        {
            Throwables.throwIfUnchecked(exc);
            throw new RuntimeException(exc);
        }
    }

    private KeyStore createEmptyKeyStore() throws Exception {
        LOGGER.info("Creating empty keystore");
        KeyStore privateKeyStore = KeyStore.getInstance(S_KEYSTORE_TYPE);
        // Loading with null stream and password initialises an empty keystore.
        privateKeyStore.load(null, null);
        return privateKeyStore;
    }

    private void ensureKeystoreLocation() throws IOException
    {
        // The keystore path must have a parent directory; a bare file name gives null here.
        Path parentDirectoryPath = m_keystorePath.getParent();

        // A symlink that doesn't resolve to a directory is stale; delete it
        // so the directory can be recreated below.
        if (Files.isSymbolicLink(parentDirectoryPath) &&
            !Files.isDirectory(parentDirectoryPath))
        {
            LOGGER.warn("Deleting stale symlink {}", parentDirectoryPath);
            Files.delete(parentDirectoryPath);
        }

        // createDirectories also creates any missing ancestors.
        if (Files.notExists(parentDirectoryPath))
        {
            LOGGER.info("Creating private keystore directories for {}", m_keystorePath);
            Files.createDirectories(parentDirectoryPath);
        }
    }
}
