/*
 * Models one CLI command bound to a server endpoint: its names, help text, HTTP method, default
 * content type, a URL template with {option} placeholders, and the options that fill them. The
 * public execute wraps a file or an input stream as the request body. The private execute builds
 * the URL under the web URL plus "/cli", picks the HTTP method, adds token and YAML headers, and
 * runs the request through HttpMethodCallable on a client built for that call. Options must be
 * registered with addOption before execute, because getURL resolves both placeholders and query
 * parameters from that list.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.vfs.common.EncodingUtil;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.codehaus.jettison.json.JSONObject;

public class ClientCommand
{
    /**
     * Media types used for the Content-Type and Accept headers; YAML replaces the configured type
     * when a YAML file name or the YAML flag is present.
     */
    public static final String APPLICATION_YAML = "application/yaml";
    public static final String APPLICATION_JSON = "application/json";
    public static final String APPLICATION_ZIP = "application/zip";

    private final ClientConfiguration config;
    private final String name;
    private final String[] aliases;
    private final String summary;
    private final String description;
    private final String httpMethod;
    private final String contentType;
    private final String url;
    private final List<ClientCommandOption> options;
    private final String template;

    /**
     * Name and help text of the command's input file; the JSON-template constructor leaves both
     * null.
     */
    private final String inputFilename;
    private final String inputFileDescription;

    public ClientCommand(ClientConfiguration config, String name,
        String[] aliases, String summary, String description,
        String httpMethod, String contentType,
        String url, JSONObject template)
    {
        // Objects.toString keeps a null template as null instead of the text "null"; otherwise the
        // JSON is stored in its string form.
        this(config, name, aliases, summary, description,
            httpMethod, contentType, url, Objects.toString(template, null), null, null);
    }

    public ClientCommand(ClientConfiguration config, String name,
        String[] aliases, String summary, String description,
        String httpMethod, String contentType,
        String url, String template,String inputFileName,String inputFileDescription)
    {
        // The list starts empty and grows only through addOption; its order decides the order of
        // query parameters in getURL.
        this.options = new ArrayList<ClientCommandOption>();
        this.config = config;
        this.name = name;
        this.aliases = aliases;
        this.summary = summary;
        this.description = description;
        this.httpMethod  = httpMethod;
        this.contentType  = contentType;
        this.url = url;
        this.template = template;
        this.inputFilename = inputFileName;
        this.inputFileDescription = inputFileDescription;
    }

    public ClientConfiguration getConfig()
    {
        return this.config;
    }

    public String getName()
    {
        return this.name;
    }

    public String[] getAliases()
    {
        return aliases;
    }

    public String getSummary()
    {
        return this.summary;
    }

    public String getDescription()
    {
        return this.description;
    }

    public String getHttpMethod()
    {
        return this.httpMethod;
    }

    public String getURL()
    {
        return this.url;
    }

    public String getTemplate()
    {
        return this.template;
    }

    public String getInputfilename() {
        return this.inputFilename;
    }

    public String getInputFileDescription() {
        return this.inputFileDescription;
    }

    public void addOption(ClientCommandOption option)
    {
        this.options.add(option);
    }

    /**
     * A linear scan that returns the first option whose name equals the argument, or null when
     * none does. A null argument throws NullPointerException.
     */
    public ClientCommandOption getOptionByName(String name)
    {
        for (ClientCommandOption option : this.options) {
            if (name.equals(option.getName())) {
                return option;
            }
        }

        return null;
    }

    /**
     * toArray returns a new array, so changing the array does not change the registered options.
     */
    public ClientCommandOption[] getOptions()
    {
        return this.options.toArray(new ClientCommandOption[options.size()]);
    }

    /**
     * A file takes precedence over the input stream. A stream of unknown length (-1) is wrapped in
     * BufferedHttpEntity, which reads it fully into memory. With neither, the request has no body.
     */
    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, InputStream input, File file)
            throws Exception {

        HttpEntity entity = null;
        if (file != null) {
            entity = new FileEntity(file);
        } else if (input != null) {
            entity = new BufferedHttpEntity(new InputStreamEntity(input, -1));
        }

        return execute(parsedCommandLine, out, err, entity);
    }

    private int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err, HttpEntity requestEntity)
        throws Exception
    {
        String baseURL = parsedCommandLine.getOptionValue(getConfig().getWebUrlOption());
        baseURL += (baseURL.endsWith("/") ? "cli" : "/cli");
        String url = getURL(baseURL, parsedCommandLine);

        HttpRequestBase method = null;
        int responseCode = -1;
        // Methods are matched case-insensitively. Only POST and PUT carry the body, GET and DELETE
        // ignore it, and any other name throws before any authentication check.
        if (HttpPost.METHOD_NAME.equalsIgnoreCase(getHttpMethod())) {
            method = new HttpPost(url);
            if (requestEntity != null) {
                ((HttpPost) method).setEntity(requestEntity);
            }
        }
        else {
            if (HttpGet.METHOD_NAME.equalsIgnoreCase(getHttpMethod())) {
                method = new HttpGet(url);
            }
            else if (HttpPut.METHOD_NAME.equalsIgnoreCase(getHttpMethod())) {
                method = new HttpPut(url);
                if (requestEntity != null) {
                    ((HttpPut) method).setEntity(requestEntity);
                }
            }
            else if (HttpDelete.METHOD_NAME.equalsIgnoreCase(getHttpMethod())) {
                method = new HttpDelete(url);
            }
            else {
                throw new RuntimeException("Unexpected method type: " + getHttpMethod());
            }
        }

        String authToken = parsedCommandLine.getOptionValue(getConfig().getAuthTokenOption());
        String username = parsedCommandLine.getOptionValue(getConfig().getUsernameOption());
        String password = parsedCommandLine.getOptionValue(getConfig().getPasswordOption());

        // Requires either a token, or both a username and a password.
        if (authToken == null && (username == null || password == null)) {
            throw new Exception("Invalid security options: Either "
                + getConfig().getAuthTokenOption().getName() + " or " + getConfig().getUsernameOption().getName()
                + " and " + getConfig().getPasswordOption().getName() + " must be defined.");
        }

        // When both username and password are given, no token header is set here, even if a token
        // was also supplied.
        if (username == null || password == null) {
            // use token
            method.setHeader("Authorization-Token", authToken);
        }

        setContentTypeHeader(method, parsedCommandLine);
        setAcceptHeader(method, parsedCommandLine);

        // The client is built per call from the command-line options, so it is closed here once the
        // method's connection is released.
        HttpClientBuilder builder = HttpClientBuilderFactory.newBuilder(parsedCommandLine, getConfig());

        CloseableHttpClient client = builder.buildClient();
        try {
            // The returned code comes from HttpMethodCallable; it stays -1 only if call throws, in
            // which case the finally block still releases the connection and closes the client.
            responseCode = HttpMethodCallable.create(client, method, out, err).call();
        } finally {
            method.releaseConnection();
            client.close();
        }

        return responseCode;
    }

    /**
     * A YAML file name or the YAML flag overrides the configured content type. With neither, and a
     * null or empty configured type, no Content-Type header is sent.
     */
    void setContentTypeHeader(HttpRequestBase method, ParsedCommandLine parsedCommandLine) {
        String contentType = this.contentType;
        if (hasYamlExtension(parsedCommandLine.getFileName())
                || parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_YAML)) {
            contentType = APPLICATION_YAML;
        }

        if (!StringUtil.isEmpty(contentType)) {
            method.setHeader("Content-Type", contentType);
        }
    }

    /**
     * Accept is set only in the YAML case; otherwise the request carries no explicit Accept header
     * from this class.
     */
    void setAcceptHeader(HttpRequestBase method, ParsedCommandLine parsedCommandLine) {
        if (hasYamlExtension(parsedCommandLine.getFileName())
                || parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_YAML)) {
            method.setHeader("Accept", APPLICATION_YAML);
        }
    }

    /**
     * A case-insensitive suffix check with no dot required, so "conf.yml" and "conf.YAML" both
     * match, and a null name never matches.
     */
    boolean hasYamlExtension(String filename) {
        return filename != null
                && (StringUtil.endsWithIgnoreCase(filename, "yml")
                    || StringUtil.endsWithIgnoreCase(filename, "yaml"));
    }

    /**
     * Joins the base URL and the template with a single slash, substitutes placeholders, then
     * appends query options.
     */
    protected String getURL(String baseURL, ParsedCommandLine parsedCommandLine) throws Exception
    {
        StringBuilder urlBuilder = new StringBuilder();

        //ensure only one slash between
        if (baseURL.endsWith("/") && getURL().startsWith("/")) {
            urlBuilder.append(baseURL.substring(0, baseURL.length() - 1)); //strip the last one off
        }
        else {
            urlBuilder.append(baseURL);
            // a WADL path relative to its base ("echo") still needs one slash after ".../cli"
            if (!baseURL.endsWith("/") && !getURL().isEmpty() && !getURL().startsWith("/")) {
                urlBuilder.append('/');
            }
        }

        //process the path options (in curly brackets - and they are part of the path)
        boolean isProperty = false;
        // Splitting on braces makes the parts alternate between literal text and placeholder
        // names, starting with literal text. For "/version/{component}/files" the parts are
        // "/version/", "component" and "/files", so only "component" is looked up; a template that
        // starts with "{" yields an empty first literal, which keeps the alternation aligned.
        for (String part : getURL().split("[{}]")) {

            if (isProperty) {
                // A colon after the first character ends the name, so "{id:abc}" looks up the
                // option "id". A colon at index 0 is kept as part of the name.
                int colonInd = part.indexOf(':');
                if (colonInd > 0) {
                    part = part.substring(0, colonInd);
                }

                ClientCommandOption option = getOptionByName(part);
                // An unknown placeholder name is a configuration error, not a user error.
                if(option == null) {
                    throw new Exception("Configuration for command '" + getName() + "' has a improperly formatted URL '"
                        + getURL() + "'. Property not found: " + part);
                }
                String value = parsedCommandLine.getOptionValue(option);
                // Path values are percent-encoded with EncodingUtil. An option with no value
                // contributes nothing, so "/version/{v}" becomes "/version/".
                if(value != null) {
                    EncodingUtil encoder = new EncodingUtil();
                    String encodedValue = encoder.percentEncode(value);
                    urlBuilder.append(encodedValue);
                }
            }
            else {
                urlBuilder.append(part);
            }

            isProperty = !isProperty;
        }

        //process query options
        boolean firstQueryParam = true;
        // Only QUERY options become parameters, taken in registration order, and each value of a
        // multi-valued option gets its own pair. The first pair starts with "?" and later ones
        // with "&". Names and values use URLEncoder form encoding, so option "tag" with values "a
        // b" and "c" yields "?tag=a+b&tag=c", ordered as the value set iterates.
        for (ClientCommandOption option : options) {
            if (ClientCommandOption.ParamType.QUERY.equals(option.getParamType())) {
                Set<String> values = parsedCommandLine.getOptionValues(option);
                if(values != null) {
                    for (String value : values) {
                        if (value != null) {
                            //need to support multiple parameters
                            value = URLEncoder.encode(value, "UTF-8");
                            String optionName = URLEncoder.encode(option.getName(), "UTF-8");
                            String queryParam = optionName + "=" + value;
                            if (firstQueryParam) {
                                queryParam = "?" + queryParam;
                            } else {
                                queryParam = "&" + queryParam;
                            }

                            urlBuilder.append(queryParam);
                            firstQueryParam = false;
                        }
                    }
                }
            }
        }

        return urlBuilder.toString();
    }
}
