package com.torrotix.ds.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the udclient main in-process against stubs/DeployServerStub.java (a subprocess) and, for
 * TLS and the addVersionFiles manifest, against an in-test https server.
 */
public class UDClientTest {
    @ClassRule
    public static final TemporaryFolder TMP = new TemporaryFolder();

    private static final String JAVA_BIN = System.getProperty("java.home") + "/bin/";
    private static Process stub;
    private static String url;
    private static HttpsServer tls;
    private static volatile byte[] lastUpload;

    record Run(int code, String out, String err) { }

    @BeforeClass
    public static void startServers() throws Exception {
        stub = new ProcessBuilder(JAVA_BIN + "java", "stubs/DeployServerStub.java", "0", "admin", "secret", "tok")
            .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream(), UTF_8)).readLine();
        assertTrue(String.valueOf(line), line != null && line.startsWith("listening on 127.0.0.1:"));
        url = "http://" + line.substring("listening on ".length());
        tls = startTlsServer();
    }

    @AfterClass
    public static void stopServers() {
        if (stub != null) {
            stub.destroy();
        }
        if (tls != null) {
            tls.stop(0);
        }
    }

    /** A self-signed https server (key made by keytool) with the stub's WADL and two commands. */
    private static HttpsServer startTlsServer() throws Exception {
        File ks = new File(TMP.getRoot(), "tls.p12");
        Process keytool = new ProcessBuilder(JAVA_BIN + "keytool", "-genkeypair", "-keyalg", "RSA",
            "-keysize", "2048", "-alias", "t", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(),
            "-storepass", "changeit", "-keypass", "changeit")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks.toPath())) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);

        byte[] wadl = Files.readAllBytes(Path.of("stubs", "application.wadl"));
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            byte[] answer = "{}".getBytes(UTF_8);
            if (path.equals("/cli/application.wadl")) {
                answer = wadl;
            }
            else if (path.equals("/cli/echo")) {
                answer = "over tls".getBytes(UTF_8);
            }
            else if (path.equals("/cli-internal/version/addVersionFilesFull")) {
                lastUpload = body;
            }
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        return server;
    }

    private static Map<String, String> env(String... keysAndValues) {
        Map<String, String> env = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            env.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return env;
    }

    private static Map<String, String> basic() {
        return env("DS_WEB_URL", url, "DS_USERNAME", "admin", "DS_PASSWORD", "secret");
    }

    private static Run run(Map<String, String> env, String stdin, String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int code = UDClient.run(args, env, new ByteArrayInputStream(stdin.getBytes(UTF_8)),
            new PrintStream(out, true, UTF_8), new PrintStream(err, true, UTF_8));
        return new Run(code, out.toString(UTF_8), err.toString(UTF_8));
    }

    /** Runs with Basic credentials and expects the exit code and a part of stdout (or stderr if failed). */
    private static Run expect(int code, String part, String stdin, String... args) {
        return expect(basic(), code, part, stdin, args);
    }

    private static Run expect(Map<String, String> env, int code, String part, String stdin, String... args) {
        Run r = run(env, stdin, args);
        assertEquals(r.toString(), code, r.code());
        assertTrue(r.toString(), (code == 0 ? r.out() : r.err()).contains(part));
        return r;
    }

    private static File write(String name, String text) throws Exception {
        File f = new File(TMP.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    @Test
    public void mainHelpListsCommandsAndCommandHelpDescribesOne() {
        Run main = expect(0, "udclient [global-args...] [global-flags...] <command> [args...]", "");
        for (String part : new String[] {"-weburl, --weburl", "-t, --getTemplate", "Commands:",
            "addVersionFiles", "validateResource"}) {
            assertTrue(part, main.out().contains(part));
        }
        assertFalse(main.out().contains("Provide a web URL"));

        Run cmd = expect(0, "createResource - Store a resource.", "", "createResource", "-h");
        for (String part : new String[] {"createResource [args...] [-] [filename] resourceFile",
            "Read JSON input from the stdin", "-namespace, --namespace",
            "environment variable DS_NAMESPACE", "(Default Value: default)", "A JSON file (or a .yaml/.yml"}) {
            assertTrue(part, cmd.out().contains(part));
        }
        // help wins over running, so the required text option is not asked for
        expect(0, "echo - Echo a text.", "", "--help", "echo");
    }

    @Test
    public void templateGoesToStdoutOrToTheFileArgument() throws Exception {
        String template = "{\n  \"name\": \"NAME\",\n  \"description\": \"DESCRIPTION\"\n}";
        assertEquals(template + System.lineSeparator(), expect(0, "NAME", "", "createResource", "-t").out());

        File file = new File(TMP.getRoot(), "template.json");
        Run r = expect(0, "", "", "--getTemplate", "createResource", file.getPath());
        assertEquals("", r.out());
        assertEquals(template, Files.readString(file.toPath()));

        expect(1, "Command 'echo' has no template.", "", "echo", "-t");
    }

    @Test
    public void eachMethodSendsPathAndQueryOptionsAndBody() throws Exception {
        // PUT with a file body and a query option
        File body = write("m1.json", "{\"name\":\"m1\",\"description\":\"d\"}");
        expect(0, "\"description\": \"d\"", "", "createResource", "-namespace", "ns1", body.getPath());
        // GET with query options: pretty-printed JSON, or the raw bytes for an octet-stream
        expect(0, "{\n  \"name\": \"m1\",\n  \"description\": \"d\"\n}", "", "getResource", "-name", "m1",
            "-namespace", "ns1");
        assertEquals("{\"name\":\"m1\",\"description\":\"d\"}",
            expect(0, "m1", "", "getResourceBytes", "-name", "m1", "--namespace", "ns1").out());
        expect(1, "No resource named 'm1' in namespace 'default'.", "", "getResource", "-name", "m1");
        // POST with the body from stdin
        expect(0, "\"valid\": true", "{\"name\": \"v\"}", "validateResource", "-");
        // DELETE with an encoded path option
        expect(0, "", "{\"name\":\"a b\"}", "createResource", "-namespace", "ns1", "-");
        expect(0, "Operation succeeded.", "", "deleteResource", "-name", "a b", "-namespace", "ns1");
        expect(1, "No resource named 'a b' in namespace 'ns1'.", "", "deleteResource", "-name", "a b",
            "-namespace", "ns1");
        // a query value with reserved characters arrives whole
        assertEquals("x & y=z?\n", expect(0, "x & y", "", "echo", "-text", "x & y=z?").out());
    }

    @Test
    public void tokenOrBasicCredentialsAuthenticate() {
        Map<String, String> token = env("DS_WEB_URL", url, "DS_AUTH_TOKEN", "tok");
        expect(token, 0, "by token", "", "echo", "-text", "by token");
        expect(token, 1, "Authentication required", "", "-authtoken", "bad", "echo", "-text", "x");
        expect(0, "by basic", "", "echo", "-text", "by basic");
        expect(1, "Authentication required", "", "-password", "wrong", "echo", "-text", "x");
    }

    @Test
    public void yamlFileOrFlagSendsYamlContentType() throws Exception {
        // the stub wants the name option for a YAML body, so the JSON body's name field is not enough
        String body = "{\"name\":\"j\"}";
        expect(1, "A YAML body needs the name option.", "", "createResource", write("r.yml", body).getPath());
        expect(1, "A YAML body needs the name option.", "", "createResource", write("r.YAML", body).getPath());
        expect(1, "A YAML body needs the name option.", body, "--yaml", "createResource", "-");
        expect(0, "\"name\": \"j\"", body, "createResource", "-");
    }

    @Test
    public void redirectIsFollowed() {
        expect(0, "", "{\"name\":\"r1\",\"description\":\"target\"}", "createResource", "-");
        expect(0, "\"description\": \"target\"", "", "redirectToResource", "-name", "r1");
    }

    @Test
    public void attachmentIsWrittenToItsFileAndUnsafeNamesRefused() throws Exception {
        expect(0, "", "{\"name\":\"d1\"}", "createResource", "-");
        File written = new File("target/udclient-test-d1.json");
        written.delete();
        try {
            assertEquals("File written to: target/udclient-test-d1.json\n",
                expect(0, "File written", "", "downloadResource", "-name", "d1", "-filename", written.getPath())
                    .out());
            assertEquals("{\n  \"name\": \"d1\"\n}\n\n", Files.readString(written.toPath()));
        }
        finally {
            written.delete();
        }
        File outside = new File("../udclient-test-d1.json");
        try {
            expect(1, "Unsafe path in content-disposition: ../udclient-test-d1.json", "", "downloadResource",
                "-name", "d1", "-filename", outside.getPath());
            assertFalse(outside.exists());
        }
        finally {
            outside.delete();
        }
    }

    @Test
    public void serverErrorsExitWithOneAndTheirMessage() throws Exception {
        Run invalid = expect(1, "{\"valid\": false, \"error\": \"The body has no \\\"name\\\" field.\"}",
            "{\"nom\": 1}", "validateResource", "-");
        assertEquals("", invalid.out());
        expect(1, "The request body is empty.", "", "createResource", "-name", "e");

        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        expect(1, "Error downloading the configuration from the server at http://127.0.0.1:" + closed
            + "/cli/application.wadl due to ConnectException.  Commonly this is the result of having the wrong "
            + "port in the url.", "", "-weburl", "http://127.0.0.1:" + closed,
            "echo", "-text", "x");
    }

    @Test
    public void mainReportsMissingSettings() {
        Run help = expect(env(), 0, "Provide a web URL, username, and password", "");
        assertFalse(help.out().contains("validateResource"));
        expect(env(), 1, "Missing required option 'weburl' or environment variable 'DS_WEB_URL'", "",
            "echo", "-text", "x");
        expect(1, "Unknown command: nosuch", "", "nosuch");
        expect(env("DS_WEB_URL", url, "DS_USERNAME", "admin"), 1,
            "Invalid security options: Either authtoken or username and password must be defined.", "",
            "echo", "-text", "x");
        expect(1, "Missing required option 'text'", "", "echo");
    }

    @Test
    public void loggingFlagsAndConfigurationFile() throws Exception {
        try {
            Run quiet = expect(1, "Unknown command: nosuch", "", "nosuch");
            assertFalse(quiet.err().contains("\tat com.torrotix"));
            assertFalse(LogManager.getLogger("org.apache.http.wire").isDebugEnabled());
            Run debug = expect(1, "Unknown command: nosuch", "", "--debug", "--debugHttp", "nosuch");
            assertTrue(debug.err().contains("\tat com.torrotix.ds.client.UDClient.run"));
            assertTrue(LogManager.getRootLogger().isDebugEnabled());
            assertTrue(LogManager.getLogger("org.apache.http.wire").isDebugEnabled());

            File conf = write("log4j2.properties", "rootLogger.level = warn\nlogger.h.name = org.apache.http.headers\n"
                + "logger.h.level = trace\n");
            expect(0, "hi", "", "--debug", "-loggingConf", conf.getPath(), "echo", "-text", "hi");
            assertFalse(LogManager.getRootLogger().isDebugEnabled());
            assertTrue(LogManager.getLogger("org.apache.http.headers").isTraceEnabled());
        }
        finally {
            Configurator.reconfigure();
        }
    }

    @Test
    public void addVersionFilesThenDownloadVersionFilesRoundTrip() throws Exception {
        write("base/a.txt", "alpha\n");
        write("base/sub/b.bin", "\u0000\u0001beta");
        write("base/skip/c.txt", "skipped");
        write("base/other.dat", "not included");
        File base = new File(TMP.getRoot(), "base");

        expect(0, "Sending sub/b.bin", "", "-v", "addVersionFiles", "-component", "c1", "-version", "1.0",
            "-base", base.getPath(), "-include", "**/*.txt", "-include", "sub/**", "-exclude", "skip/**");
        File missing = new File(TMP.getRoot(), "nodir");
        expect(1, "Not a directory: " + missing.getPath(), "", "addVersionFiles", "-component", "c1",
            "-version", "3", "-base", missing.getPath());

        File location = TMP.newFolder("download");
        expect(0, "", "", "downloadVersionFiles", "-component", "c1", "-version", "1.0",
            "-location", location.getPath());
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(location,
            "c1_1.0_artifacts.zip").toPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        assertEquals("[a.txt, sub/b.bin]", entries.keySet().toString());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            assertArrayEquals(e.getKey(), Files.readAllBytes(new File(base, e.getKey()).toPath()), e.getValue());
        }

        expect(0, "", "", "downloadVersionFiles", "-version", "1.0", "-location", location.getPath(),
            "-singleFilePath", "sub/b.bin");
        assertArrayEquals(Files.readAllBytes(new File(base, "sub/b.bin").toPath()),
            Files.readAllBytes(new File(location, "b.bin").toPath()));

        expect(1, "Request error: 404: No files stored for component 'c1' version '2.0'.", "",
            "downloadVersionFiles", "-component", "c1", "-version", "2.0", "-location", location.getPath());
    }

    @Test
    public void serverIdentityIsCheckedUnlessTurnedOff() {
        Map<String, String> env = env("DS_WEB_URL", "https://127.0.0.1:" + tls.getAddress().getPort(),
            "DS_AUTH_TOKEN", "any");
        expect(env, 1, "due to SSLHandshakeException", "", "-verifyServerIdentity", "true", "echo", "-text", "x");
        expect(env, 1, "due to SSLHandshakeException", "", "echo", "-text", "x");
        expect(env, 0, "over tls", "", "-verifyServerIdentity", "false", "echo", "-text", "x");
    }

    @Test
    public void executeBitsAreSentOnlyWhenAsked() throws Exception {
        write("bits/plain.txt", "p");
        assertTrue(write("bits/tool.sh", "t").setExecutable(true));
        Map<String, String> env = env("DS_WEB_URL", "https://127.0.0.1:" + tls.getAddress().getPort(),
            "DS_USERNAME", "u", "DS_PASSWORD", "p", "UC_TLS_VERIFY_CERTS", "false");
        String base = new File(TMP.getRoot(), "bits").getPath();

        for (boolean save : new boolean[] {true, false}) {
            lastUpload = null;
            String[] args = save ? new String[] {"addVersionFiles", "-component", "c", "-version", "v",
                "-base", base, "-saveExecuteBits", "true"}
                : new String[] {"addVersionFiles", "-component", "c", "-version", "v", "-base", base};
            expect(env, 0, "Operation succeeded.", "", args);
            assertNotNull(lastUpload);
            JSONObject manifest = null;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(lastUpload))) {
                for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                    if (e.getName().equals(UDClient.MANIFEST)) {
                        manifest = new JSONObject(new String(zip.readAllBytes(), UTF_8));
                    }
                }
            }
            assertEquals("c", manifest.getString("component"));
            JSONArray entries = manifest.getJSONArray("entries");
            assertEquals(2, entries.length());
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                boolean executable = entry.getString("path").equals("tool.sh");
                assertEquals(entry.toString(), save && executable, entry.has("unixPermissions"));
            }
        }
    }
}
