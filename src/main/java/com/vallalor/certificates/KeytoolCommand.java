/*
 * Builds and runs a keytool process. Builder collects arguments on a commons-exec CommandLine
 * whose executable is the absolute keytool path. Each add method appends a flag and, where needed,
 * its value, so arguments appear in the order the methods are called. build() passes the line to
 * the private constructor. run() executes it under a three-minute watchdog, captures its output
 * and turns a nonzero exit code into KeytoolErrorException. redactPassword renders the command for
 * the debug log with the value after --storepass masked.
 */
package com.vallalor.certificates;

import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for a keytool command that is defined by the input CommandLine.
 * A builder is provided to construct this class, and the redactPassword
 * method is provided for displaying the command for logging purposes.
 */
public final class KeytoolCommand {

    public static class Builder {
        CommandLine m_command;

        /**
         * KeytoolCommand.Builder constructor
         * @param keytoolPath path to the keytool binary
         */
        public Builder(Path keytoolPath) {
            m_command = new CommandLine(keytoolPath.toAbsolutePath().toString());
        }

        public Builder addGenKeyPair() {
            m_command.addArgument("-genkeypair");
            return this;
        }

        public Builder addImportKeystore() {
            m_command.addArgument("-importkeystore");
            return this;
        }

        public Builder addCertReq() {
            m_command.addArgument("-certreq");
            return this;
        }

        public Builder addImport() {
            m_command.addArgument("-import");
            return this;
        }

        /**
         * Values added with handleQuoting false go in exactly as given, without the quotes
         * commons-exec would otherwise add around values containing spaces. A distinguished name
         * with spaces therefore reaches keytool unchanged as a single argument.
         */
        public Builder addDName(String dname) {
            m_command.addArgument("-dname");
            m_command.addArgument(dname, false);
            return this;
        }

        public Builder addAlias(String alias) {
            m_command.addArgument("-alias");
            m_command.addArgument(alias, false);
            return this;
        }

        /**
         * The :file variants pass the path of a file holding the password, not the password
         * itself. The secret therefore never appears in the argument list; compare addStorepass.
         */
        public Builder addKeypass(Path keyPassFile) {
            m_command.addArgument("-keypass:file");
            m_command.addArgument(safePath(keyPassFile), false);
            return this;
        }

        public Builder addKeystore(Path keystore) {
            m_command.addArgument("-keystore");
            m_command.addArgument(safePath(keystore), false);
            return this;
        }

        public Builder addStorepassFromFile(Path storePassFile) {
            m_command.addArgument("-storepass:file");
            m_command.addArgument(safePath(storePassFile), false);
            return this;
        }

        /**
         * Puts the password itself on the command line. When the command is logged, redactPassword
         * masks the value that follows this exact "--storepass" flag.
         */
        public Builder addStorepass(String storePass) {
            m_command.addArgument("--storepass");
            m_command.addArgument(storePass, false);
            return this;
        }

        /**
         * Algorithm names, numbers and store types use the default addArgument, which quotes a
         * value that contains spaces.
         */
        public Builder addKeyalg(String keyalg) {
            m_command.addArgument("-keyalg");
            m_command.addArgument(keyalg);
            return this;
        }

        public Builder addSigalg(String sigalg) {
            m_command.addArgument("-sigalg");
            m_command.addArgument(sigalg);
            return this;
        }

        public Builder addKeysize(int keysize) {
            m_command.addArgument("-keysize");
            m_command.addArgument(Integer.toString(keysize));
            return this;
        }

        public Builder addValidity(int validity) {
            m_command.addArgument("-validity");
            m_command.addArgument(Integer.toString(validity));
            return this;
        }

        public Builder addStoretype(String storetype) {
            m_command.addArgument("-storetype");
            m_command.addArgument(storetype);
            return this;
        }

        public Builder addExtension(String ext) {
            m_command.addArgument("-ext");
            m_command.addArgument(ext);
            return this;
        }

        /**
         * Adds one -ext flag and value per array element, in array order; an empty array adds
         * nothing.
         */
        public Builder addExtensions(String[] extensions) {
            for (String extension: extensions) {
                addExtension(extension);
            }
            return this;
        }

        public Builder addSrcKeystore(Path srcKeystore) {
            m_command.addArgument("-srckeystore");
            m_command.addArgument(safePath(srcKeystore), false);
            return this;
        }

        public Builder addDestKeystore(Path destkeystore) {
            m_command.addArgument("-destkeystore");
            m_command.addArgument(safePath(destkeystore), false);
            return this;
        }

        public Builder addSrcStoreType(String storeType) {
            m_command.addArgument("-srcstoretype");
            m_command.addArgument(storeType);
            return this;
        }

        public Builder addDestStoreType(String storeType) {
            m_command.addArgument("-deststoretype");
            m_command.addArgument(storeType);
            return this;
        }

        public Builder addSrcAlias(String alias) {
            m_command.addArgument("-srcalias");
            m_command.addArgument(alias, false);
            return this;
        }

        public Builder addSrcStorepass(Path storePassFile) {
            m_command.addArgument("-srcstorepass:file");
            m_command.addArgument(safePath(storePassFile), false);
            return this;
        }

        public Builder addDestStorepass(Path storePassFile) {
            m_command.addArgument("-deststorepass:file");
            m_command.addArgument(safePath(storePassFile), false);
            return this;
        }

        public Builder addSrcKeypass(Path keyPassFile) {
            m_command.addArgument("-srckeypass:file");
            m_command.addArgument(safePath(keyPassFile), false);
            return this;
        }

        public Builder addDestKeypass(Path keyPassFile) {
            m_command.addArgument("-destkeypass:file");
            m_command.addArgument(safePath(keyPassFile), false);
            return this;
        }

        /**
         * Requests 4096-bit RSA keys signed with SHA256withRSA, added as three separate flag and
         * value pairs.
         */
        public Builder addCommonCryptoArgs() {
            addKeyalg("RSA");
            addSigalg("SHA256withRSA");
            addKeysize(4096);
            return this;
        }

        public Builder addFile(Path filePath) {
            m_command.addArgument("-file");
            m_command.addArgument(filePath.toAbsolutePath().toString(), false);
            return this;
        }

        public Builder addNoPrompt() {
            m_command.addArgument("-noprompt");
            return this;
        }

        public Builder addList() {
            m_command.addArgument("-list");
            return this;
        }

        public Builder addDelete() {
            m_command.addArgument("-delete");
            return this;
        }

        public KeytoolCommand build() {
            return new KeytoolCommand(m_command);
        }

        /**
         * Converts a path to an absolute string so keytool does not resolve it against its own
         * working directory. It is package-visible so tests can call it.
         */
        @VisibleForTesting
        String safePath(Path path) {
            return path.toAbsolutePath().toString();
        }
    }

    /**
     * Carries the process exit code, read through getErrorCode, alongside the message.
     */
    public static class KeytoolErrorException extends Exception {

        private int m_errorCode;
        public KeytoolErrorException(int errorCode, String errorMessage) {
            super(errorMessage);
            m_errorCode = errorCode;
        }

        public int getErrorCode() {
            return m_errorCode;
        }
    }

    /**
     * Timeout for ExecuteWatchdog, which kills a keytool process still running after three
     * minutes.
     */
    private static final Duration KEYTOOL_TIMEOUT = Duration.ofMinutes(3);
    private static final Logger LOGGER = LoggerFactory.getLogger(KeytoolCommand.class);

    private final CommandLine m_commandLine;

    private KeytoolCommand(CommandLine command) {
        // Wraps a new CommandLine built from the builder's one instead of keeping the builder's
        // object.
        m_commandLine = new CommandLine(command);
    }

    /**
     * Executes this keytool command and throws an exception if the process fails.
     * @throws Exception
     */
    public void run() throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);

        Executor executor = new DefaultExecutor();
        // With no accepted exit values set, execute returns any exit code instead of throwing, so
        // the check below decides what counts as a failure.
        executor.setExitValues(null);
        // Pumps standard output and standard error into the same buffer, which starts at 1024
        // bytes and grows as needed.
        executor.setStreamHandler(new PumpStreamHandler(outputStream));
        executor.setWatchdog(new ExecuteWatchdog(KEYTOOL_TIMEOUT.toMillis()));

        LOGGER.debug("Executing KeyTool command: " + redactPassword(m_commandLine));

        int exitValue = executor.execute(m_commandLine);

        // The output is read only when there is some and it may need logging, because either the
        // run failed or debug logging is on.
        if ((exitValue != 0 || LOGGER.isDebugEnabled()) && outputStream.size() > 0) {
            String output = outputStream.toString("UTF-8");
            LOGGER.debug("KeyTool output: {}", output);
        }

        if (exitValue != 0) {
            String error = String.format("Error while running KeyTool. Error Code %d. See output above for details", exitValue);
            throw new KeytoolErrorException(exitValue, error);
        }
    }

    /**
     * Converts the command object to a string, redacting
     * the storepass value.
     * @return The logged version of the command
     */
    @VisibleForTesting
    String redactPassword(CommandLine commandLine) {
        // Builds "[executable, arg1, arg2]". When an argument equals "--storepass", "******" is
        // printed and the next argument is skipped. For example, -list, --storepass, secret gives
        // "[/bin/keytool, -list, --storepass, ******]". After the skip the index sits on the last
        // argument, so no trailing comma is added.
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(commandLine.getExecutable()).append(", ");
        String[] arguments = commandLine.getArguments();
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i].equals("--storepass")) {
                builder.append(arguments[i]).append(", ******");
                i++;
            } else {
                builder.append(arguments[i]);
            }
            if (i < arguments.length - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }
}
