/*
 * Runs one udclient command and turns its outcome into a process exit code. `run` parses the
 * arguments and sets up logging. It then downloads the command table from the web URL, or uses an
 * empty configuration when there is no URL. From there it prints help or a template, or runs the
 * command. `addVersionFiles` and `downloadVersionFiles` are handled in this class; every other
 * command goes to `ClientCommand.execute`, whose result code is mapped to 0 or 1. Any exception
 * from these steps ends as a message on the error stream and exit code 1.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.ClientPathEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * The udclient program: parses the command line, downloads the command table from the server and
 * runs the command.
 */
public class UDClient {
    /**
     * Compared with `cmd.getName()`, not with the typed name, so only a command found in the
     * downloaded table reaches these branches.
     */
    static final String ADD_VERSION_FILES = "addVersionFiles";
    static final String DOWNLOAD_VERSION_FILES = "downloadVersionFiles";
    /**
     * The zip sent by addVersionFiles holds this manifest and each regular file under FILES_DIR.
     */
    static final String MANIFEST = "manifest.json";
    /**
     * The trailing slash makes entry names such as "files/lib/a.jar" for the path "lib/a.jar".
     */
    static final String FILES_DIR = "files/";

    public static void main(String[] args) {
        // The environment and streams are passed in so that `run` can be driven without the real
        // process environment; its result becomes the process exit status.
        System.exit(run(args, System.getenv(), System.in, System.out, System.err));
    }

    /**
     * @return the exit code: 0 when the command succeeded
     */
    static int run(String[] args, Map<String, String> env, InputStream in, PrintStream out, PrintStream err) {
        // Declared outside the try so the catch can decide whether to print the stack trace; if
        // parsing fails it is still false and only the message is printed.
        boolean debug = false;
        try {
            ParsedCommandLine parsed = new CommandLineParser().parse(args, env);
            debug = parsed.isFlagSet(ClientConfiguration.FLAG_DEBUG);
            configureLogging(parsed, debug);

            // Loaded after logging is configured, so the configuration download is logged under
            // the debug and HTTP-debug settings.
            ClientConfiguration config = loadConfiguration(parsed);
            String cmdName = parsed.getCommandName();
            // Checked before the command lookup, so help is printed even when no web URL was given
            // and the configuration has no commands.
            if (parsed.isPrintHelpAndExit()) {
                config.printHelp(out, cmdName);
                return 0;
            }

            ClientCommand cmd = config.getCommandConfig(cmdName);
            if (cmd == null) {
                // Without a web URL there is no command table, so that is the error to report.
                parsed.getOptionValue(config.getWebUrlOption());
                // Reached when a command table exists but the name is not in it.
                throw new UnknownCommandException("Unknown command: " + cmdName);
            }

            // The template flag takes precedence: the command itself is not run.
            if (parsed.isFlagSet(ClientConfiguration.FLAG_TEMPLATE)) {
                return printTemplate(cmd, parsed.getFileName(), out);
            }

            // Debug output implies verbose output.
            boolean verbose = debug || parsed.isFlagSet(ClientConfiguration.FLAG_VERBOSE);
            if (ADD_VERSION_FILES.equals(cmd.getName())) {
                addVersionFiles(cmd, parsed, verbose, out);
                return 0;
            }
            if (DOWNLOAD_VERSION_FILES.equals(cmd.getName())) {
                // The command gets its own HTTP client built from the parsed line, and its option
                // values are read through `option`.
                new DownloadVersionFilesCommand(parsed.getOptionValue(config.getWebUrlOption()),
                    HttpClientBuilderFactory.newBuilder(parsed).buildClient(),
                    option(cmd, parsed, "component"), option(cmd, parsed, "version"),
                    option(cmd, parsed, "location"), option(cmd, parsed, "singleFilePath")).execute();
                return 0;
            }

            // The same file-name argument serves as template output above and as command input
            // here.
            File file = parsed.getFileName() == null ? null : new File(parsed.getFileName());
            // Standard input is passed only when the command line asks to read from it; otherwise
            // the command gets null.
            int code = cmd.execute(parsed, out, err, parsed.isReadFromInputStream() ? in : null, file);
            // Only codes 200 to 299 succeed: 204 gives 0, while 302 or 404 give 1.
            return code >= 200 && code < 300 ? 0 : 1;
        }
        catch (Exception e) {
            // Some exceptions, such as `NullPointerException`, may have no message, so the
            // exception's string form (its class name) is printed instead.
            err.println(e.getMessage() == null ? e.toString() : e.getMessage());
            if (debug) {
                e.printStackTrace(err);
            }
            return 1;
        }
    }

    /**
     * A logging configuration file overrides the debug flags.
     */
    private static void configureLogging(ParsedCommandLine parsed, boolean debug) throws Exception {
        String loggingConf = parsed.getOptionValue(ClientConfiguration.OPTION_LOGGING_CONF);
        if (loggingConf != null) {
            ((LoggerContext) LogManager.getContext(false)).setConfigLocation(new File(loggingConf).toURI());
            return;
        }
        if (debug) {
            // Debug lowers the root logger, so every category logs at DEBUG.
            Configurator.setRootLevel(Level.DEBUG);
        }
        if (parsed.isFlagSet(ClientConfiguration.FLAG_DEBUG_HTTP)) {
            // Raises only the HTTP library's category, independent of the general debug flag; both
            // can apply together.
            Configurator.setLevel("org.apache.http", Level.DEBUG);
        }
    }

    /**
     * Without a web URL the configuration has no commands and its help asks for one.
     */
    private static ClientConfiguration loadConfiguration(ParsedCommandLine parsed) throws Exception {
        ClientCommandOption webUrlOption = ClientConfiguration.OPTION_WEB_URL;
        // Read from the static option definition, by long name, short name or environment
        // variable, because no configuration exists yet to supply the option.
        String webUrl = parsed.getOptionValue(webUrlOption.getName(), webUrlOption.getShortName(),
            webUrlOption.getEnvName(), null, false);
        // The empty configuration is both the result when no URL is given and the source of
        // settings for the client that downloads the real one.
        ClientConfiguration empty = new ClientConfiguration(null);
        if (webUrl == null) {
            return empty;
        }
        HttpClient client = HttpClientBuilderFactory.newBuilder(parsed, empty).buildClient();
        // The downloaded configuration replaces the empty one and carries the command table used
        // by `run`.
        return ClientConfigurationDownloaderFactory.getInstance().createClientConfigurationDownloader()
            .download(client, webUrl);
    }

    /**
     * Writes the template to standard output, or to the named file as UTF-8 (replacing its
     * content), and returns 0 for use as the exit code.
     */
    private static int printTemplate(ClientCommand cmd, String fileName, PrintStream out) throws Exception {
        if (cmd.getTemplate() == null) {
            throw new Exception("Command '" + cmd.getName() + "' has no template.");
        }
        if (fileName == null) {
            out.println(cmd.getTemplate());
        }
        else {
            Files.write(new File(fileName).toPath(), cmd.getTemplate().getBytes(StandardCharsets.UTF_8));
        }
        return 0;
    }

    /**
     * Uses the command's own definition of the option when it declares one, which may throw for a
     * required value; otherwise the value is read by plain name.
     */
    private static String option(ClientCommand cmd, ParsedCommandLine parsed, String name)
        throws MissingRequiredParameterException {
        ClientCommandOption option = cmd.getOptionByName(name);
        return option == null ? parsed.getOptionValue(name, false) : parsed.getOptionValue(option);
    }

    /**
     * Multi-valued counterpart of `option`; values come from a set, so duplicates collapse, and a
     * null set gives null.
     */
    private static String[] options(ClientCommand cmd, ParsedCommandLine parsed, String name)
        throws MissingRequiredParameterException {
        ClientCommandOption option = cmd.getOptionByName(name);
        Set<String> values = option == null ? parsed.getOptionValues(name, false) : parsed.getOptionValues(option);
        return values == null ? null : values.toArray(new String[0]);
    }

    /**
     * Builds the helper from the command's options, zips the manifest and files into a temporary
     * file, posts it, and removes the temporary file.
     */
    private static void addVersionFiles(ClientCommand cmd, ParsedCommandLine parsed, boolean verbose,
        PrintStream out) throws Exception {
        // The charset is optional: no value gives a null charset, and an unknown name makes
        // `Charset.forName` throw, which `run` reports.
        String charset = option(cmd, parsed, "charset");
        // `Boolean.parseBoolean` gives true only for "true" in any case; a missing value or
        // anything else gives false.
        AddVersionFilesCommandHelper helper = new AddVersionFilesCommandHelper(
            option(cmd, parsed, "component"), option(cmd, parsed, "version"), option(cmd, parsed, "prefix"),
            parsed.getOptionValue(cmd.getConfig().getWebUrlOption()), new File(option(cmd, parsed, "base")),
            options(cmd, parsed, "include"), options(cmd, parsed, "exclude"),
            charset == null ? null : Charset.forName(charset), options(cmd, parsed, "extensions"),
            HttpClientBuilderFactory.newBuilder(parsed).buildClient(),
            Boolean.parseBoolean(option(cmd, parsed, "saveExecuteBits")), verbose);

        // A new file in the default temporary directory, with a name such as udclient123.zip.
        File zip = File.createTempFile("udclient", ".zip");
        try {
            writeVersionFilesZip(helper, zip, out);
            // Posted only after `writeVersionFilesZip` has closed the zip, so the entity sends the
            // complete archive.
            helper.post(new FileEntity(zip, ContentType.create(ClientCommand.APPLICATION_ZIP)));
        }
        finally {
            // Runs whether writing or posting failed; the result of the delete is not checked.
            zip.delete();
        }
        // Printed only when the post returned without an exception.
        out.println("Operation succeeded.");
    }

    /**
     * Writes the manifest (component, version and the entries as JSON) and the content of each
     * regular file.
     */
    static void writeVersionFilesZip(AddVersionFilesCommandHelper helper, File zipFile, PrintStream out)
        throws Exception {
        // Fetched once so that the manifest and the file loop work from the same entries.
        ClientPathEntry[] entries = helper.getEntries();
        JSONArray entriesJson = new JSONArray();
        for (ClientPathEntry entry : entries) {
            // Every entry is listed, including ones that are not regular files and so get no
            // content in the zip.
            entriesJson.put(entry.toJSON());
        }
        JSONObject manifest = new JSONObject().put("component", helper.component)
            .put("version", helper.version).put("entries", entriesJson);

        // Closing the `ZipOutputStream` writes the archive's central directory; both streams are
        // closed even if copying a file fails.
        try (OutputStream os = new FileOutputStream(zipFile); ZipOutputStream zip = new ZipOutputStream(os)) {
            // The manifest is the first entry in the archive.
            zip.putNextEntry(new ZipEntry(MANIFEST));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            for (ClientPathEntry entry : entries) {
                // Only regular files carry content; other entry types appear only in the manifest.
                if (entry.getType() == FileType.REGULAR) {
                    if (helper.verbose) {
                        out.println("Sending " + entry.getPath());
                    }
                    // For example, "lib/a.jar" is stored as "files/lib/a.jar".
                    zip.putNextEntry(new ZipEntry(FILES_DIR + entry.getPath()));
                    // `helper.getFile` maps the relative path to a local file; each input stream
                    // is closed after its copy.
                    try (InputStream fileIn = new FileInputStream(helper.getFile(entry.getPath()))) {
                        IO.copy(fileIn, zip);
                    }
                    zip.closeEntry();
                }
            }
        }
    }
}
