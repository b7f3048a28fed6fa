/*
 * Turns command-line options, with environment-variable fallbacks, into a configured
 * HttpClientBuilder. Both newBuilder overloads only gather raw strings, one through a
 * ClientConfiguration's option objects and the other through this class's fixed option and
 * environment names, then hand them to setup, which applies certificate checking, basic
 * credentials and proxy settings. Missing required values surface as
 * MissingRequiredParameterException thrown from ParsedCommandLine.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.StringUtil;

/**
 * A factory class for creating HttpClientBuilder objects based on user provided data.
 */
public class HttpClientBuilderFactory {
    /**
     * Flags and Options
     */
    public static final String FLAG_HELP = "help";
    public static final String FLAG_VERBOSE = "verbose";

    /**
     * Long option names looked up by the second newBuilder overload; no short names are passed
     * with them.
     */
    public static final String OPTION_PROXY_HOST = "proxyHost";
    public static final String OPTION_PROXY_PORT = "proxyPort";
    public static final String OPTION_PROXY_USER = "proxyUser";
    public static final String OPTION_PROXY_PASS = "proxyPassword";
    public static final String OPTION_WEB_URL = "weburl";
    public static final String OPTION_AUTH_TOKEN = "authtoken";
    public static final String OPTION_USERNAME = "username";
    public static final String OPTION_PASSWORD = "password";
    public static final String OPTION_VERIFY_IDENTITY = "verifyServerIdentity";
    /**
     * Environment variables
     */
    public static final String ENV_PROXY_HOST = "proxyHost";
    /**
     * The proxy settings use the same text for option and environment variable, so proxyHost, for
     * instance, is read from either source under one name.
     */
    public static final String ENV_PROXY_PORT = "proxyPort";
    public static final String ENV_PROXY_USER = "proxyUser";
    public static final String ENV_PROXY_PASS = "proxyPassword";
    public static final String ENV_WEB_URL = "DS_WEB_URL";
    public static final String ENV_AUTH_TOKEN = "DS_AUTH_TOKEN";
    public static final String ENV_USERNAME = "DS_USERNAME";
    public static final String ENV_PASSWORD = "DS_PASSWORD";
    public static final String ENV_VERIFY_IDENTITY = "UC_TLS_VERIFY_CERTS";

    /**
     * Creates a HttpClientBuilder from a ParsedCommandLine and ClientConfiguration.
     */
    public static HttpClientBuilder newBuilder(ParsedCommandLine parsedCommandLine, ClientConfiguration config)
        throws MissingRequiredParameterException {
        // Whether each value is required, and which short, environment or default names apply, is
        // decided by the option objects the configuration returns.
        String username = parsedCommandLine.getOptionValue(config.getUsernameOption());
        String password = parsedCommandLine.getOptionValue(config.getPasswordOption());

        String proxyHost = parsedCommandLine.getOptionValue(config.getProxyHostOption());
        String proxyPortString = parsedCommandLine.getOptionValue(config.getProxyPortOption());
        String proxyUser = parsedCommandLine.getOptionValue(config.getProxyUserOption());
        String proxyPassword = parsedCommandLine.getOptionValue(config.getProxyPasswordOption());
        String checkServerCert = parsedCommandLine.getOptionValue(config.getVerifyServerIdentityOption());
        // Verbose is read through ClientConfiguration's flag object, not this class's FLAG_VERBOSE
        // string.
        boolean verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

        return setup(username, password, proxyHost, proxyPortString, proxyUser, proxyPassword,
            checkServerCert, verbose);
    }

    /**
     * Creates a HttpClientBuilder from the ParsedCommandLine.
     */
    public static HttpClientBuilder newBuilder(ParsedCommandLine parsedCommandLine)
        throws MissingRequiredParameterException {
        // Username and password are required: if neither the option nor its environment variable
        // is set, getOptionValue throws an exception naming both.
        String username = parsedCommandLine.getOptionValue(OPTION_USERNAME,
            null, ENV_USERNAME, null, true);
        String password = parsedCommandLine.getOptionValue(OPTION_PASSWORD,
            null, ENV_PASSWORD, null, true);

        String proxyHost = parsedCommandLine.getOptionValue(OPTION_PROXY_HOST,
            null, ENV_PROXY_HOST, null, false);
        String proxyPortString = parsedCommandLine.getOptionValue(OPTION_PROXY_PORT,
            null, ENV_PROXY_PORT, null, false);
        String proxyUser = parsedCommandLine.getOptionValue(OPTION_PROXY_USER,
            null, ENV_PROXY_USER, null, false);
        String proxyPassword = parsedCommandLine.getOptionValue(OPTION_PROXY_PASS,
            null, ENV_PROXY_PASS, null, false);
        String checkServerCert = parsedCommandLine.getOptionValue(OPTION_VERIFY_IDENTITY,
                null, ENV_VERIFY_IDENTITY, null, false);
        boolean verbose = parsedCommandLine.isFlagSet(ClientConfiguration.FLAG_VERBOSE);

        return setup(username, password, proxyHost, proxyPortString, proxyUser, proxyPassword,
            checkServerCert, verbose);
    }

    private static HttpClientBuilder setup(String username, String password,
            String proxyHost, String proxyPortString,
            String proxyUsername, String proxyPassword,
            String checkServerCert, boolean verbose) {

        HttpClientBuilder builder = new HttpClientBuilder();
        // Certificates are verified when the value is empty or one that Boolean.valueOf reads as
        // true, such as "TRUE"; any other text, e.g. "false" or "no", turns on trust-all.
        boolean verifyServerIdentity = StringUtil.isEmpty(checkServerCert) || Boolean.valueOf(checkServerCert);
        builder.setTrustAllCerts(!verifyServerIdentity);
        // Preemptive authentication is enabled only when both credentials are non-null; an empty
        // string still counts as present here.
        if ((username != null) && (password != null)) {
            builder.setUsername(username);
            builder.setPassword(password);
            builder.setPreemptiveAuthentication(true);
        }

        if (!StringUtil.isEmpty(proxyHost)) {
            // Port 80 is used when no port is given or the text is not an integer, e.g. "abc"
            // falls back to 80 silently.
            int proxyPort = 80;
            if (!StringUtil.isEmpty(proxyPortString)) {
                try {
                    proxyPort = Integer.valueOf(proxyPortString);
                }
                catch (NumberFormatException e) {
                    // proxyPort is already set to a default
                }
            }

            if (verbose) {
                System.out.println("Using " + proxyPort + " for proxy port.");
            }

            builder.setProxyHost(proxyHost);
            builder.setProxyPort(proxyPort);

            // Proxy credentials apply only as a pair: one without the other is ignored, and
            // neither is used without a proxy host.
            if (!StringUtil.isEmpty(proxyUsername) && !StringUtil.isEmpty(proxyPassword)) {
                if (verbose) {
                    System.out.println("Setting proxy username and password.");
                }
                builder.setProxyUsername(proxyUsername);
                builder.setProxyPassword(proxyPassword);
            }
        }

        return builder;
    }

}
