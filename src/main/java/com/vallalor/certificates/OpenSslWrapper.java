package com.vallalor.certificates;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a way to use OpenSSL without the joy of shell injection attacks.
 *
 */
public class OpenSslWrapper
{
    // Maximum time a single openssl invocation may run
    private static final Duration OPENSSL_TIMEOUT = Duration.ofMinutes(3);

    private static Logger s_logger = LoggerFactory.getLogger(OpenSslWrapper.class);

    /**
     * Path of the openssl executable. run() sets LD_LIBRARY_PATH to the lib directory two levels
     * above it, e.g. /opt/ssl/bin/openssl gives /opt/ssl/lib. A path with fewer than two parent
     * levels makes getParent() return null, so run() throws NullPointerException.
     */
    private Path m_openSslPath;

    /**
     * Base command for any call to OpenSSL, handles setting up any path for the program and running the process
     * safely.
     */
    private class OpenSslCommand
    {
        /**
         * Arguments are only ever appended, so the order of the builder calls is the order of the
         * arguments openssl receives.
         */
        protected CommandLine m_command;

        public OpenSslCommand()
        {
            // The executable is argument zero. Each subclass constructor adds its subcommand word
            // right after it, before any options.
            m_command = new CommandLine(m_openSslPath.toString());
        }

        /**
         * Run the command that has been constructed
         * @throws Exception if anything went wrong
         */
        public void run() throws Exception
        {
            // Get Environment Map
            Map<String, String> completeEnv = new ProcessBuilder(Collections.emptyList()).environment();

            // Add LD_LIBRARY_PATH so we still link the openssl libraries even if they aren't globally installed
            completeEnv.put("LD_LIBRARY_PATH", m_openSslPath.getParent().getParent().resolve("lib").toString());

            // A single stream is given to PumpStreamHandler, so stdout and stderr both land here.
            // It grows past 1024 bytes as needed and is held in memory until the process ends.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024);
            Executor executor = new DefaultExecutor();
            // We handle the exit codes ourselves
            executor.setExitValues(null);
            // Exit values are set to null, so execute() returns any exit code instead of throwing;
            // the check below decides what counts as failure.
            executor.setStreamHandler(new PumpStreamHandler(outputStream));
            // Give 3 minutes for the command to run, otherwise abort
            executor.setWatchdog(new ExecuteWatchdog(OPENSSL_TIMEOUT.toMillis()));

            // Passphrases are passed as file: references, so this line logs their file paths, not
            // their contents.
            s_logger.debug("Executing openssl command:" + m_command);
            // completeEnv is this JVM's environment with LD_LIBRARY_PATH replaced, not appended
            // to. It becomes the child's whole environment. execute() blocks until the process
            // ends or the watchdog stops it, and can still throw if the process cannot be started.
            int exitValue = executor.execute(m_command, completeEnv);

            // Output is decoded and logged only when it will be shown: always on failure, and on
            // success only at debug level. Empty output is never logged.
            if ((exitValue != 0 || s_logger.isDebugEnabled()) && outputStream.size() > 0)
            {
                if (exitValue != 0)
                {
                    s_logger.error("OpenSSL output: {}", outputStream.toString("UTF-8"));
                }
                else
                {
                    s_logger.debug("OpenSSL output: {}", outputStream.toString("UTF-8"));
                }
            }

            // This check comes after the logging so that the exception text's "see output above"
            // refers to output already in the log.
            if (exitValue != 0)
            {
                String error = String.format("Error while running openssl. Error Code %d. See output above for details.", exitValue);
                // ExecuteException carries the exit code so callers can inspect it.
                throw new ExecuteException(error, exitValue);
            }
        }

        /**
         * Configure the command with the output file to use
         * @param outFile File location where the output of the command will go. Certificates will be output in PEM format unless overridden
         */
        private void withOutputFile(Path outFile)
        {
            m_command.addArgument("-out");
            // handleQuoting=false passes the path as one argument exactly as given. With default
            // quoting, a path containing spaces would be wrapped in quote characters.
            m_command.addArgument(outFile.toAbsolutePath().toString(), false);
        }

        /**
         * Configure the command with the input file to use
         * @param inFile File location where the input to command is located
         */
        private void withInputFile(Path inFile)
        {
            m_command.addArgument("-in");
            m_command.addArgument(inFile.toAbsolutePath().toString(), false);
        }

        /**
         * Configures the number of days that the certificate is valid for.
         * @param days Number of days the certificate will be valid for
         */
        private void withValidity(int days)
        {
            m_command.addArgument("-days");
            // Not range checked; zero or negative values are passed through as written.
            m_command.addArgument(Integer.toString(days));
        }

        /**
         * Disables encryption of output.
         * When this option is specified, the output is written in clear text. This should be a last resort.
         */
        private void withNoDes()
        {
            // Leaves the private key output unencrypted.
            m_command.addArgument("-nodes");
        }

        /**
         * Provide a passphrase read from a password file to use
         * @param passOutFile password file to use
         */
        private void withPasswordOut(Path passOutFile)
        {
            m_command.addArgument("-passout");
            // The file: prefix makes openssl read the passphrase from the file, so it never
            // appears on the command line or in the debug log.
            m_command.addArgument("file:" + passOutFile.toAbsolutePath().toString(), false);
        }
    }


    /**
     * Provides a wrapper around the openssl commands, making it easier (and execution safer) to call
     * openssl from within a java process.
     *
     * The 'X509Command' is specifically wrapping the 'openssl x509' command.
     */
    public final class X509Command extends OpenSslCommand
    {

        /**
         * Private so instances come only from the outer factory methods, which supply the openssl
         * path.
         */
        private X509Command()
        {
            super();
            // The subcommand must precede all options, so it is added here before any builder
            // call.
            m_command.addArgument("x509");
        }

        /**
         * Configure the command with the output file to use
         * @param outFile File location where the output of the command will go. Certificates will be output in PEM format unless overridden
         * @return the modified command object, for chaining commands
         */
        public X509Command withOutputFile(Path outFile)
        {
            super.withOutputFile(outFile);
            return this;
        }

        /**
         * Configure the command with the input file to use
         * @param inFile File location where the input to command is located (key or csr)
         * @return the modified command object, for chaining commands
         */
        public X509Command withInputFile(Path inFile)
        {
            super.withInputFile(inFile);
            return this;
        }

        /**
         * Configure the command to consume a certificate request (CSR)
         * @return the modified command object, for chaining commands
         */
        public X509Command withRequest()
        {
            // Makes openssl treat -in as a certificate request rather than a certificate. Combine
            // with withCA and withCAKey to sign it.
            m_command.addArgument("-req");
            return this;
        }

        /**
         * Configure the command to use a given certificate for the 'issuer' (CA) of the certificate
         * @param caFile File location of the CA certificate
         * @return the modified command object, for chaining commands
         */
        public X509Command withCA(Path caFile)
        {
            m_command.addArgument("-CA");
            m_command.addArgument(caFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Configure the key file to use as the 'issuer'
         * @param caKeyFile File location of the key file to use as the signing key
         * @return the modified command object, for chaining commands
         */
        public X509Command withCAKey(Path caKeyFile)
        {
            m_command.addArgument("-CAkey");
            m_command.addArgument(caKeyFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Configures the number of days that the certificate is valid for.
         *
         * @param days Number of days the certificate will be valid for
         * @return the modified command object, for chaining commands
         */
        public X509Command withValidity(int days)
        {
            super.withValidity(days);
            return this;
        }

        /**
         * Instructs OpenSSL to look for a serial number file to use. If it doesn't exist,
         * it is created.
         * @return the modified command object, for chaining commands
         */
        public X509Command withCACreateSerial()
        {
            // Alternative to withCASerial: openssl finds or creates the serial file itself instead
            // of using a given path.
            m_command.addArgument("-CAcreateserial");
            return this;
        }

        /**
         * Provide the serial number file to use.
         * @param caSerialPath path to serial number to use
         * @return the modified command object, for chaining commands
         */
        public X509Command withCASerial(Path caSerialPath)
        {
            m_command.addArgument("-CAserial");
            m_command.addArgument(caSerialPath.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Use the SHA256 message digest
         * @return the modified command object, for chaining commands
         */
        public X509Command withSha256()
        {
            m_command.addArgument("-sha256");
            return this;
        }

        /**
         * Instructs OpenSSL to output the file in the given format (PEM or DER)
         * @param format Id of the format to use (PEM or DER)
         * @return the modified command object, for chaining commands
         */
        public X509Command withOutFormat(String format)
        {
            m_command.addArgument("-outform");
            // Passed with default quoting; the format identifier is expected to contain no spaces.
            m_command.addArgument(format);
            return this;
        }

        /**
         * Instruct OpenSSl to load an extension file
         * @param extFile Extension file to load
         * @return the modified command object, for chaining commands
         */
        public X509Command withExtFile(Path extFile)
        {
            m_command.addArgument("-extfile");
            m_command.addArgument(extFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Instruct OpenSSL to enable a section with extension configuration
         * @param section name of the section to enable
         * @return the modified command object, for chaining commands
         */
        public X509Command withExtensions(String section)
        {
            m_command.addArgument("-extensions");
            // Names a section inside the file given to withExtFile.
            m_command.addArgument(section);
            return this;
        }

        /**
         * Configure the serial number to use.
         *
         * @param id Serial number to use
         * @return the modified command object, for chaining commands
         */
        public X509Command withSerialId(int id)
        {
            m_command.addArgument("-set_serial");
            // An int limits serials to the 32-bit signed range; a negative id is passed with its
            // minus sign.
            m_command.addArgument(Integer.toString(id));
            return this;
        }

        /**
         * Provide a passphrase read from a password file
         * @param passwordFile password file to use
         * @return the modified command object, for chaining commands
         */
        public X509Command withCaKeyPassword(Path passwordFile)
        {
            m_command.addArgument("-passin");
            // -passin here unlocks the signing key given by withCAKey.
            m_command.addArgument("file:" + passwordFile.toAbsolutePath().toString(), false);
            return this;
        }
    }

    /**
     * Provides a wrapper around the openssl commands, making it easier (and execution safer) to call
     * openssl from within a java process.
     *
     * The 'Pkcs12Command' is specifically wrapping the 'openssl pkcs12' command.
     */
    public final class Pkcs12Command extends OpenSslCommand
    {
        private Pkcs12Command()
        {
            super();
            // The subcommand must precede all options, so it is added here before any builder
            // call.
            m_command.addArgument("pkcs12");
        }

        /**
         * Configure the command with the output file to use
         * @param outFile File location where the output of the command will go. Certificates will be output in PEM format unless overridden
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withOutputFile(Path outFile)
        {
            super.withOutputFile(outFile);
            return this;
        }

        /**
         * Configure the command with the input file to use
         * @param inFile File location where the input to command is located (key or csr)
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withInputFile(Path inFile)
        {
            super.withInputFile(inFile);
            return this;
        }

        /**
         * Do not output any private key (skip)
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withNoKeys()
        {
            // Combine with withNoCerts or this option to extract only certificates or only keys
            // when reading a PKCS12 file.
            m_command.addArgument("-nokeys");
            return this;
        }

        /**
         * Disables encryption of output.
         * When this option is specified, the output is written in clear text. This should be a last resort.
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withNoDes()
        {
            super.withNoDes();
            return this;
        }

        /**
         * Do not output any certificate (skip)
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withNoCerts()
        {
            m_command.addArgument("-nocerts");
            return this;
        }

        /**
         * Specify the passphrase for decrypting the input pkcs12 file
         * @param passwordFile password file to use
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withPasswordIn(Path passwordFile)
        {
            // -passin decrypts the PKCS12 input; the passphrase for the output goes through
            // withPasswordOut instead.
            m_command.addArgument("-passin");
            m_command.addArgument("file:" + passwordFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Provide a passphrase read from a password file
         * @param passOutFile password file to use
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withPasswordOut(Path passOutFile)
        {
            super.withPasswordOut(passOutFile);
            return this;
        }

        /**
         * Enables pkcs12 'export'
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withExport()
        {
            // With -export, openssl builds a PKCS12 file from -in and -inkey instead of parsing
            // one.
            m_command.addArgument("-export");
            return this;
        }

        /**
         * Provide the private key input file
         * @param inputKeyFile key file to read
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withInputKeyFile(Path inputKeyFile)
        {
            m_command.addArgument("-inkey");
            m_command.addArgument(inputKeyFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Friendly name for the certificate and private key
         * @param alias alias to use
         * @return the modified command object, for chaining commands
         */
        public Pkcs12Command withAlias(String alias)
        {
            m_command.addArgument("-name");
            // No quote handling, so an alias containing spaces stays one argument.
            m_command.addArgument(alias, false);
            return this;
        }
    }

    /**
     * Provides a wrapper around the openssl commands, making it easier (and execution safer) to call
     * openssl from within a java process.
     *
     * The 'Pkcs10Command' is specifically wrapping the 'openssl req' PKCS10 certificate request and certificate generating utility.
     */
    public final class Pkcs10Command extends OpenSslCommand
    {
        private Pkcs10Command(boolean isNewCertReq)
        {
            super();
            // The subcommand must precede all options, so it is added here before any builder
            // call.
            m_command.addArgument("req");
            // NOTE: isNewCertReq only configures the command to produce a PKCS10 certificate request format
            // DOES NOT generate .csr file
            if(isNewCertReq)
            {
                // With -newkey or -x509 this creates new output. Without the flag the req command
                // expects existing input.
                m_command.addArgument("-new"); // generate new CSR
            }
        }
        /**
         * Configure the command to generate a key pair of the given type
         * @param alg Algorithm to use. e.g. "rsa"
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withKeyAlgorithm(String alg)
        {
            m_command.addArgument("-newkey");
            // The algorithm string is passed to -newkey exactly as given.
            m_command.addArgument(alg);
            return this;
        }

        /**
         * Configure the command to set various options of algorithm. The list of options is
         * specific to the algorithm used.
         * @param ecparam option of the algorithm. e.g. "ec_paramgen_curve:prime256v1" for ec
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withPKeyOpt(String ecparam)
        {
            m_command.addArgument("-pkeyopt");
            // Only meaningful with withKeyAlgorithm; the option syntax depends on that algorithm.
            m_command.addArgument(ecparam);
            return this;
        }

        /**
         * Disables encryption of output.
         * When this option is specified, the output is written in clear text. This should be a last resort.
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withNoDes()
        {
            super.withNoDes();
            return this;
        }

        /**
         * Configure the command to instruct the utility to generate a self-signed certificate.
         * This option is commonly used with the -new option to create a new self-signed certificate.
         * If it is absent a certificate request is generated (PKCS10).
         *
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withX509()
        {
            // Produces a self-signed certificate instead of a request; the validity set by
            // withValidity applies to it.
            m_command.addArgument("-x509");
            return this;
        }

        /**
         * Configures the number of days that the certificate is valid for.
         *
         * @param days Number of days the certificate will be valid for
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withValidity(int days)
        {
            super.withValidity(days);
            return this;
        }

        /**
         * Configuring the subject name for generating certificate/certificate request.
         * ex: "/C=<country>/ST=<state>/L=<location>/CN=<common_name>"
         * @param name Subject name e.g: "/CN=fqdn"
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withSubjectName(String name)
        {
            m_command.addArgument("-subj");
            // Subject strings contain slashes and often spaces, so quoting is off to keep them one
            // verbatim argument.
            m_command.addArgument(name, false);
            return this;
        }

        /**
         * Specifies the output filename to write the key to.
         * If this option is not set, the output PEM file will be written to standard output.
         * May be same as withOutputFile
         * @param keyFile filepath where the PEM key will be wrote to
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withKeyOut(Path keyFile)
        {
            m_command.addArgument("-keyout");
            // May be the same path as withCertOut; openssl then writes both the key and the
            // certificate there.
            m_command.addArgument(keyFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Instructs OpenSSL to output generated certificate into the given filepath.
         * @param certFile filepath where certificate would be wrote to
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withCertOut(Path certFile)
        {
            // .csr or .pem certificates
            super.withOutputFile(certFile);
            return this;
        }

        /**
         * Instructs OpenSSL to load the given configuration file.
         * @param configFile filepath where the configuration file is located
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withConfigFile(Path configFile)
        {
            m_command.addArgument("-config");
            m_command.addArgument(configFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Provide a passphrase read from a password file
         * @param passOutFile file path to the passphrase
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withPasswordOut(Path passOutFile)
        {
            super.withPasswordOut(passOutFile);
            return this;
        }

        /**
         * Adds a "key=value" extension to the generated certificate or certificate request.
         * ex: basicConstraints=CA:TRUE
         * @param key extension option
         * @param value value of the extension
         * @return the modified command object, for chaining commands
         */
        public Pkcs10Command withExtension(String key, String value)
        {
            // Joined as key=value, e.g. key "basicConstraints" and value "CA:TRUE" give
            // "basicConstraints=CA:TRUE". Neither part is escaped.
            String extension = key + "=" + value;
            m_command.addArgument("-addext");
            m_command.addArgument(extension, false);
            return this;
        }
    }

    /**
     * Returns a command object that is intended to fully generate a CSR.
     */
    public final class CSRRequestCommand extends OpenSslCommand
    {
        private CSRRequestCommand()
        {
            super();
            // Every CSR command is req -new -sha256; callers only add key, subject and output
            // options.
            m_command.addArgument("req");
            m_command.addArgument("-new"); // generate new CSR
            m_command.addArgument("-sha256");
        }

        /**
         * Configure the command to generate a key pair of the given type
         * @param alg Algorithm to use. e.g. "rsa"
         * @return the modified command object, for chaining commands
         */
        public CSRRequestCommand withKeyAlgorithm(String alg)
        {
            m_command.addArgument("-newkey");
            m_command.addArgument(alg);
            return this;
        }

        /**
         * Configuring the subject name for generating certificate request.
         * ex: "/CN=<common_name>"
         * @param name Subject name e.g: "/CN=fqdn"
         * @return the modified command object, for chaining commands
         */
        public CSRRequestCommand withSubjectName(String name)
        {
            m_command.addArgument("-subj");
            m_command.addArgument(name, false);
            return this;
        }

        /**
         * Specifies the output filename to write the key to.
         * If this option is not set, the output PEM file will be written to standard output.
         * @param keyFile filepath where the PEM key will be wrote to
         * @return the modified command object, for chaining commands
         */
        public CSRRequestCommand withKeyOut(Path keyFile)
        {
            m_command.addArgument("-keyout");
            m_command.addArgument(keyFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Instructs OpenSSL to output generated CSR into the given filepath.
         * @param csrFile filepath where CSR would be wrote to
         * @return the modified command object, for chaining commands
         */
        public CSRRequestCommand withCsrOut(Path csrFile)
        {
            // .csr or .pem certificates
            super.withOutputFile(csrFile);
            return this;
        }

        /**
         * Instructs OpenSSL to load the given configuration file.
         * @param configFile filepath where the configuration file is located
         * @return the modified command object, for chaining commands
         */
        public CSRRequestCommand withConfigFile(Path configFile)
        {
            m_command.addArgument("-config");
            m_command.addArgument(configFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Provide a passphrase read from a password file
         * @param passOutFile file path to the passphrase
         * @return the modified command object, for chaining commands
         */
        public CSRRequestCommand withPasswordOut(Path passOutFile)
        {
            super.withPasswordOut(passOutFile);
            return this;
        }

        /**
         * Disables encryption of key when used with -keyout option.
         * When this option is specified, the output is written in clear text to a file.
         * This should be a last resort.
         * @return the modified command object, for chaining commands
         */
        public CSRRequestCommand withNoEncryption()
        {
            m_command.addArgument("-nodes");
            return this;
        }

        /**
         * Adds a "key=value" extension to the generated certificate request.
         * ex: basicConstraints=CA:TRUE
         * @param key extension option
         * @param value value of the extension
         * @return the modified command object, for chaining commands
         */
        public CSRRequestCommand withExtension(String key, String value)
        {
            String extension = key + "=" + value;
            m_command.addArgument("-addext");
            m_command.addArgument(extension, false);
            return this;
        }
    }

    /**
     * Returns a command object that is intended to convert a key into pkcs8 format.
     */
    public final class ConvertKeyToPkcs8Command extends OpenSslCommand
    {
        private ConvertKeyToPkcs8Command()
        {
            super();
            // -topk8 makes the pkcs8 command write PKCS8 output from the -in key.
            m_command.addArgument("pkcs8");
            m_command.addArgument("-topk8"); // output pkcs8 format
        }

        /**
         * Specify the input key.
         * @param keyInFile PEM key input file
         * @return the modified command object, for chaining commands
         */
        public ConvertKeyToPkcs8Command withKeyIn(Path keyInFile)
        {
            m_command.addArgument("-in");
            m_command.addArgument(keyInFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Specifies the output filename for the pkcs8 key.
         * @param keyOutFile PEM pkcs8 key output file
         * @return the modified command object, for chaining commands
         */
        public ConvertKeyToPkcs8Command withKeyOut(Path keyOutFile)
        {
            m_command.addArgument("-out");
            m_command.addArgument(keyOutFile.toAbsolutePath().toString(), false);
            return this;
        }

        /**
         * Disables encryption of key when used with -out option.
         * When this option is specified, the output is written in clear text to a file.
         * This should be a last resort.
         * @return the modified command object, for chaining commands
         */
        public ConvertKeyToPkcs8Command withNoEncryption()
        {
            // Without -nocrypt, openssl encrypts the PKCS8 output and needs a passphrase for it.
            m_command.addArgument("-nocrypt");
            return this;
        }
    }

    /**
     * Constructor
     * @param openSslPath path to openssl binary
     */
    public OpenSslWrapper(Path openSslPath)
    {
        // Not checked here; a bad path only fails when a command runs.
        m_openSslPath = openSslPath;
    }

    /**
     * Returns a command object for building a 'openssl pkcs12' command
     */
    public Pkcs12Command pkcs12()
    {
        // Each call returns a new builder; builders share nothing but the openssl path.
        return new Pkcs12Command();
    }

    /**
     * Returns a command object for building a 'openssl x509' command
     */
    public X509Command x509()
    {
        return new X509Command();
    }

    /**
     * Returns a command object for building either a key-pair, a PKCS10 request, or a X509 self-signed certificate
     * based on given flag.
     * If your goal is to build a CSR file then use : csr()
     */
    public Pkcs10Command pkcs10(boolean isNewCertReq)
    {
        return new Pkcs10Command(isNewCertReq);
    }

    /**
     * Returns a command object for generating a CSR file.
     */
    public CSRRequestCommand csr()
    {
        return new CSRRequestCommand();
    }

    /**
     * Returns a builder for 'openssl pkcs8 -topk8'.
     */
    public ConvertKeyToPkcs8Command convertKeyToPkcs8()
    {
        return new ConvertKeyToPkcs8Command();
    }
}
