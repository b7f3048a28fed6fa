/*
 * Parses a small inline WADL through ClientConfiguration and checks each command's name, HTTP
 * method, URL template, options, Content-Type and documentation texts. The describe helper
 * flattens a command into one comparable line, reading the Content-Type the command sets on a
 * throwaway GET for an empty command line.
 */
package com.torrotix.ds.client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torrotix.ds.client.ClientCommandOption.ParamType;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;

/**
 * The command table that ClientConfiguration reads from a WADL.
 */
public class ClientConfigurationTest {

    /**
     * The resources base /cli/ does not appear in the command URLs, and nested resource paths are
     * joined to their parents with one slash whether or not they start with one.
     */
    private static final String WADL = "<application xmlns='http://wadl.dev.java.net/2009/02'>"
        + "<resources base='/cli/'><resource path='/a'>"
        + "  <param name='ns' style='query' default='d'>"
        + "    <doc><description>The ns.</description><environmentName>NS</environmentName></doc></param>"
        + "  <method name='POST' id='post'><doc><summary>Sum</summary><description>Desc</description>"
        + "      <template>{\"plain\": 1}</template><template-body>{\"body\": 2}</template-body>"
        + "      <InputFile><filename>inFile</filename><description>In desc</description></InputFile></doc>"
        + "    <request><param name='q' style='query' required='true'/><representation mediaType='*/*'/></request>"
        + "    <response><representation mediaType='text/plain'/></response></method>"
        + "  <resource path='b/{id}'><param name='id' style='template' required='true'/>"
        + "    <method name='GET' id='child'><doc><template>{\"t\": 3}</template></doc></method>"
        + "    <resource path='c'><method name='DELETE' id='grandchild'/></resource></resource>"
        + "  <resource path='s'><method name='PUT' id='sibling'>"
        + "    <request><representation mediaType='application/xml'/></request></method></resource>"
        + "</resource></resources></application>";

    /** Name, method, URL template, options, and the Content-Type header the command sends. */
    private static String describe(ClientCommand cmd) throws Exception {
        List<String> options = new ArrayList<>();
        for (ClientCommandOption o : cmd.getOptions()) {
            options.add(o.getName() + (o.getParamType() == ParamType.PATH ? ":path" : ":query")
                + (o.isRequired() ? ":required" : "") + (o.getDefaultValue() == null ? "" : ":" + o.getDefaultValue())
                + (o.getEnvName() == null ? "" : ":$" + o.getEnvName()));
        }
        HttpGet get = new HttpGet("http://h/");
        // An empty command line sets no yaml flag and no file, so the header depends on the
        // command alone.
        cmd.setContentTypeHeader(get, new CommandLineParser().parse(new String[0], null));
        Header type = get.getFirstHeader("Content-Type");
        return cmd.getName() + " " + cmd.getHttpMethod() + " " + cmd.getURL() + " " + options + " "
            + (type == null ? "-" : type.getValue());
    }

    @Test
    public void readsCommandsWithInheritedParamsPathsAndMediaTypes() throws Exception {
        ClientConfiguration config = new ClientConfiguration(new ByteArrayInputStream(WADL.getBytes(UTF_8)));
        // Names come back in alphabetical order, not the order of the methods in the WADL.
        assertEquals("[child, grandchild, post, sibling]", Arrays.toString(config.getCommandNames()));

        ClientCommand post = config.getCommandConfig("post");
        // a request media type of */* falls through to the response media type
        assertEquals("post POST /a [ns:query:d:$NS, q:query:required] text/plain", describe(post));
        assertEquals("Sum", post.getSummary());
        assertEquals("Desc", post.getDescription());
        // With both present, template-body wins over template.
        assertEquals("{\"body\": 2}", post.getTemplate());
        assertEquals("inFile", post.getInputfilename());
        assertEquals("In desc", post.getInputFileDescription());
        assertEquals("The ns.", post.getOptions()[0].getDescription());

        // resource params reach children and grandchildren, not siblings; no representation means JSON
        assertEquals("child GET /a/b/{id} [ns:query:d:$NS, id:path:required] application/json",
            describe(config.getCommandConfig("child")));
        // The child has no template-body, so its plain template element is used.
        assertEquals("{\"t\": 3}", config.getCommandConfig("child").getTemplate());
        assertEquals("grandchild DELETE /a/b/{id}/c [ns:query:d:$NS, id:path:required] application/json",
            describe(config.getCommandConfig("grandchild")));
        // The sibling's request media type gives application/xml.
        assertEquals("sibling PUT /a/s [ns:query:d:$NS] application/xml",
            describe(config.getCommandConfig("sibling")));
        // A method with no template has a null template, and an unknown command name gives null
        // rather than an error.
        assertNull(config.getCommandConfig("sibling").getTemplate());
        assertNull(config.getCommandConfig("nosuch"));
    }
}
