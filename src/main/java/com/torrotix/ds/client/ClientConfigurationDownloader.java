/*
 * Downloads the server's WADL configuration from "cli/application.wadl" under a base URL, using a
 * GET through the caller's HttpClient. The response body is handed to ClientConfiguration for
 * parsing. A 401 status becomes a SecurityException and any other non-2xx status becomes an
 * IOException. Other failures are translated: parser setup errors become RuntimeException, SAX
 * errors become IOException, and the rest become IOException with a hint from
 * getMessageForException.
 */
package com.torrotix.ds.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.SAXException;

/**
 * Downloads the TorroTix Deploy server's configuration data (WADL).
 */
class ClientConfigurationDownloader {
    private static final String CLI_APPLICATION_WADL = "cli/application.wadl";

    ClientConfiguration download(HttpClient client, String baseURL)
        throws SecurityException, IOException {
        String url = baseURL + (baseURL.endsWith("/") ? "" : "/") + CLI_APPLICATION_WADL;
        HttpGet getMethod = new HttpGet(url);

        try {
            HttpResponse response = client.execute(getMethod);

            int responseCode = response.getStatusLine().getStatusCode();

            if (!isGoodResponseCode(responseCode)) {
                if (responseCode == 401) {
                    throw new SecurityException("Authentication failure while getting "
                        + "configuration from the server at "
                        + url + ".");
                }
                else {
                    throw new IOException("Error downloading the configuration from the server at "
                        + url + ". Response code " + responseCode);
                }
            }

            InputStream responseStream = response.getEntity().getContent();
            // Parsing consumes the stream here inside the try, before the finally block releases
            // the connection.
            ClientConfiguration configuration = new ClientConfiguration(responseStream);
            return configuration;
        }
        catch (SecurityException se) {
            throw se;
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException(
                "Could not parse the configuration downloaded from the server at "
                    + url + ". " + e.toString(), e);
        }
        catch (SAXException e) {
            throw new IOException(
                "Could not parse the configuration downloaded from the server at "
                    + url + ". " + e.toString(), e);
        }
        catch (Exception e) {
            throw new IOException(getMessageForException(e, url), e);
        }
        finally {
            // This runs after success and after every failure, so the connection is released in
            // both cases.
            getMethod.releaseConnection();
        }
    }

    /**
     * Builds the base sentence and appends at most one hint. For example, a ConnectException gives
     * "...at <url> due to ConnectException.  Commonly this is the result of having the wrong port
     * in the url." Unmatched exception types get only the base sentence.
     */
    private String getMessageForException(Exception e, String url) {
        String msg = "Error downloading the configuration from the server at %s due to %s. ";
        String result = String.format(msg, url, e.getClass().getSimpleName());
        if (e instanceof SSLHandshakeException) {
            result += " Commonly this is the result of "
                + "using https:// against the server's http port.";
        }
        else if (e instanceof ProtocolException || e instanceof org.apache.http.ProtocolException) {
            result += " Commonly this is the result of "
                + "using http:// against the server's https port.";
        }
        else if (e instanceof NoRouteToHostException) {
            result += " Commonly this is the result of "
                + "being on a different network from the server or the server is down.";
        }
        else if (e instanceof ConnectException) {
            result += " Commonly this is the result of "
                + "having the wrong port in the url.";
        }
        else if (e instanceof UnknownHostException) {
            result += " Commonly this is the result of "
                + "having the wrong hostname in the url.";
        }
        return result;
    }

    /**
     * Only 2xx counts as success, so any 3xx that reaches this check is treated as an error.
     */
    private boolean isGoodResponseCode(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }
}
