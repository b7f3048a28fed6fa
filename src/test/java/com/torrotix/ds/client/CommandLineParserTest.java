/*
 * Feeds argument arrays and an environment map to CommandLineParser and checks the
 * ParsedCommandLine: which words become flags, option values, the command and the file, which
 * inputs are refused, and the order in which getOptionValue looks for a value.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * CommandLineParser and the option lookup of the ParsedCommandLine it makes.
 */
public class CommandLineParserTest {

    private static ParsedCommandLine parse(Map<String, String> env, String... args) throws Exception {
        return new CommandLineParser().parse(args, env);
    }

    @Test
    public void flagsTakeNoValueOptionsTakeTheNextArgumentAndBareWordsAreCommandThenFile() throws Exception {
        // -v, --yaml and -t are flags; -name and --name each take the next argument even when it
        // starts with a dash, as -b does; cmd is the first bare word and body.json the second; a
        // lone - means stdin.
        ParsedCommandLine p = parse(Map.of(), "-v", "--yaml", "-name", "a", "cmd", "--name", "-b", "-t",
            "-name", "a", "body.json", "-");
        assertEquals("cmd", p.getCommandName());
        assertEquals("body.json", p.getFileName());
        assertTrue(p.isReadFromInputStream());
        assertTrue(p.isFlagSet(ClientConfiguration.FLAG_VERBOSE));
        assertTrue(p.isFlagSet(ClientConfiguration.FLAG_YAML));
        assertTrue(p.isFlagSet(ClientConfiguration.FLAG_TEMPLATE));
        assertFalse(p.isFlagSet(ClientConfiguration.FLAG_HELP));
        assertFalse(p.isPrintHelpAndExit());
        // The two identical -name a values collapse into one set entry.
        assertEquals(Set.of("a", "-b"), p.getOptionValues("name", false));

        assertTrue(parse(Map.of(), "cmd", "--help").isPrintHelpAndExit());
        // Global options with no command also end in help.
        assertTrue(parse(Map.of(), "-weburl", "x").isPrintHelpAndExit());

        ParsedCommandLine file = parse(Map.of(), "cmd", "-file", "f.yml");
        assertEquals("f.yml", file.getFileName());
        assertEquals("f.yml", file.getOptionValue("file", false));
    }

    @Test
    public void rejectsAThirdBareWordAndAnOptionWithoutValue() {
        for (String[] args : new String[][] {
            {"cmd", "a", "b"}, {"cmd", "-file", "a", "b"}, {"cmd", "-name"}, {"cmd", "--name"}}) {
            try {
                parse(Map.of(), args);
                fail(String.join(" ", args));
            }
            catch (Exception e) {
                String last = args[args.length - 1];
                assertEquals(last.startsWith("-") ? "Option has no value: " + last : "Illegal argument: " + last,
                    e.getMessage());
            }
        }
    }

    @Test
    public void optionValueComesFromLongThenShortNameThenEnvironmentThenDefault() throws Exception {
        ClientCommandOption opt = new ClientCommandOption("long", "s", "ENV", null, true, "dflt", null);
        Map<String, String> env = Map.of("ENV", "e");
        // With both present, the long name wins over the short one.
        assertEquals("l", parse(env, "-s", "x", "--long", "l").getOptionValue(opt));
        // A short name also works with two dashes.
        assertEquals("x", parse(env, "--s", "x").getOptionValue(opt));
        assertEquals("e", parse(env).getOptionValue(opt));
        assertEquals("dflt", parse(Map.of()).getOptionValue(opt));
        // Without a default, an optional lookup gives null instead of throwing.
        assertNull(parse(Map.of()).getOptionValue("long", "s", "ENV", null, false));
        try {
            parse(Map.of()).getOptionValue("long", "s", "ENV", null, true);
            fail();
        }
        catch (MissingRequiredParameterException e) {
            assertEquals("Missing required option 'long' or environment variable 'ENV'", e.getMessage());
        }
    }
}
