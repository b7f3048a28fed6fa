/*
 * Builds ClientCommand objects by hand without a WADL, adds options in order, parses arguments
 * through CommandLineParser and checks the URL that getURL joins from a base URL and the command's
 * template. The tests cover path substitution and encoding, query order and encoding,
 * missing-value errors and the slash between base and template.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torrotix.ds.client.ClientCommandOption.ParamType;

import java.util.Map;

import org.junit.Test;

/**
 * The request URL that ClientCommand.getURL builds from the URL template and the options.
 */
public class ClientCommandTest {

    private static ClientCommand command(String url, ClientCommandOption... options) throws Exception {
        ClientCommand cmd = new ClientCommand(new ClientConfiguration(null), "c", new String[0], null, null,
            "GET", "application/json", url, null, null, null);
        for (ClientCommandOption option : options) {
            cmd.addOption(option);
        }
        return cmd;
    }

    private static ClientCommandOption option(String name, String env, boolean required, String dflt,
        ParamType type) {
        // The option name doubles as its short name, so -name and --name both reach it.
        return new ClientCommandOption(name, name, env, null, required, dflt, type);
    }

    private static String url(ClientCommand cmd, String base, Map<String, String> env, String... args)
        throws Exception {
        return cmd.getURL(base, new CommandLineParser().parse(args, env));
    }

    @Test
    public void pathOptionsArePercentEncodedAndPatternsDropped() throws Exception {
        ClientCommand cmd = command("/r/{name}/x/{id:[0-9]+}",
            option("name", null, true, null, ParamType.PATH), option("id", null, false, null, ParamType.PATH));
        // The {id:[0-9]+} pattern is dropped and only the value kept, while the path value is
        // escaped with %20 for the space, %2F and %3F for the reserved characters, and UTF-8
        // escapes for é.
        assertEquals("http://h/cli/r/a%20b%2Fc%3F%C3%A9/x/7",
            url(cmd, "http://h/cli", Map.of(), "-name", "a b/c?\u00e9", "-id", "7"));
        // an unset optional path option leaves an empty segment
        assertEquals("http://h/cli/r/n/x/", url(cmd, "http://h/cli", Map.of(), "-name", "n"));
        try {
            url(cmd, "http://h/cli", Map.of(), "-id", "7");
            fail();
        }
        catch (MissingRequiredParameterException e) {
            assertEquals("Missing required option 'name'", e.getMessage());
        }
        try {
            url(command("/r/{missing}"), "http://h/cli", Map.of());
            fail();
        }
        catch (Exception e) {
            // A placeholder with no matching option fails only when the URL is built, and the
            // message names the command and the template.
            assertEquals("Configuration for command 'c' has a improperly formatted URL '/r/{missing}'. "
                + "Property not found: missing", e.getMessage());
        }
    }

    @Test
    public void queryOptionsFollowOptionOrderWithEveryValueEncoded() throws Exception {
        ClientCommand cmd = command("/q",
            option("ns", "NS", false, "default", ParamType.QUERY),
            option("tag", null, false, null, ParamType.QUERY),
            option("p", null, false, null, ParamType.PATH),
            option("a&b", null, false, null, ParamType.QUERY));
        // With no argument or environment value, ns takes its default, while the unset tag and a&b
        // are left out of the query.
        assertEquals("http://h/cli/q?ns=default", url(cmd, "http://h/cli", Map.of()));
        // Query values use + for a space, unlike path values.
        assertEquals("http://h/cli/q?ns=from+env", url(cmd, "http://h/cli", Map.of("NS", "from env")));
        String withTags = url(cmd, "http://h/cli", Map.of("NS", "env"), "-tag", "x=1", "--tag", "y&z",
            "-ns", "given", "-p", "notInQuery", "-a&b", "\u00e9");
        // Both tag values are sent, from the -tag and --tag forms alike, but their order is not
        // fixed, so either is accepted; the PATH option p never enters the query, and the option
        // name a&b is escaped too.
        assertEquals(withTags, true, withTags.equals("http://h/cli/q?ns=given&tag=x%3D1&tag=y%26z&a%26b=%C3%A9")
            || withTags.equals("http://h/cli/q?ns=given&tag=y%26z&tag=x%3D1&a%26b=%C3%A9"));
    }

    @Test
    public void exactlyOneSlashJoinsBaseAndTemplate() throws Exception {
        assertEquals("http://h/cli/r", url(command("/r"), "http://h/cli/", Map.of()));
        assertEquals("http://h/cli/r", url(command("/r"), "http://h/cli", Map.of()));
        assertEquals("http://h/cli/r", url(command("r"), "http://h/cli/", Map.of()));
        assertEquals("http://h/cli/r", url(command("r"), "http://h/cli", Map.of()));
    }
}
