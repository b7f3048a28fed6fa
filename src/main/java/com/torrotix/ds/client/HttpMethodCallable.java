/*
 * Runs one HTTP request as a Callable and reports the outcome on the console or in a file.
 * executeMethod sends the request, re-sends it to the Location of a 302 response, and otherwise
 * picks a destination: an attachment filename from Content-Disposition becomes a relative output
 * file, else the default stream is used. writeOutput prints success bodies raw for octet streams,
 * pretty-printed when they parse as a JSON object or array, or as plain text, and sends failure
 * bodies to the error stream. The final status code is the call's result.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.util.UnsafePathException;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Executes an HttpMethod and possibly re-executes it if a redirect is received.
 * Output is then captured and written to the output parameter.
 */
public class HttpMethodCallable implements Callable<Integer> {

    /**
     * Wraps the file operations so that they can be replaced within the package.
     */
    static class FileFactory {
        FileOutputStream createFOS(String path) throws FileNotFoundException {
            return new FileOutputStream(path);
        }
        
        PrintStream createPrintStream(OutputStream os) {
            return new PrintStream(os);
        }
        
        void copy(InputStream is, OutputStream os) throws IOException {
            IO.copy(is, os);
        }
        
    }
    
    /**
     * The only public way to build an instance; it installs the default FileFactory, while the
     * package-private constructor accepts a replacement.
     */
    public static HttpMethodCallable create(HttpClient client, HttpRequestBase method,
            PrintStream defaultOut, PrintStream err) {
        return new HttpMethodCallable(client, method, defaultOut, err);
    }
    
    private final HttpClient client;
    private final HttpRequestBase method;
    private final PrintStream out;
    private final PrintStream err;
    private final FileFactory ff;

    private HttpMethodCallable(HttpClient client, HttpRequestBase method, PrintStream defaultOut, PrintStream err) {
        this(client, method, defaultOut, err, new FileFactory());
    }
    
    /* package */ HttpMethodCallable(HttpClient client, HttpRequestBase method, PrintStream defaultOut, PrintStream err, FileFactory ff) {
        // All five collaborators are mandatory; a null argument fails here with
        // NullPointerException instead of later during the request.
        this.client = Objects.requireNonNull(client);
        this.method = Objects.requireNonNull(method);
        this.out = Objects.requireNonNull(defaultOut);
        this.err = Objects.requireNonNull(err);
        this.ff = Objects.requireNonNull(ff);
    }
    
    @Override
    public Integer call() throws Exception {
        return executeMethod();
    }

    private int executeMethod() throws Exception {
        HttpResponse response = this.client.execute(this.method);

        int responseCode = response.getStatusLine().getStatusCode();

        // Only 302 is followed; any other 3xx code falls through to writeOutput and is reported as
        // a failure, since it lies outside 200 to 299.
        if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {
            // handle redirect
            Header locationHeader = response.getFirstHeader("Location");
            // The same request object is re-pointed at the new URI and executed again recursively,
            // so the returned code is that of the last response in the chain.
            this.method.setURI(URI.create(locationHeader.getValue()));
            // Consuming the redirect's body before re-executing frees its connection for the next
            // request.
            EntityUtils.consume(response.getEntity());
            responseCode = executeMethod();
        }
        else {
            // print the response
            HttpEntity entity = response.getEntity();
            
            // The file is opened before the status is checked, so on a failure it is created empty
            // while the error text goes to err.
            String destination = getFileOutputLocation(response);
            if (destination != null) {
                OutputStream os = null;
                PrintStream fps = null;
                try {
                    os = ff.createFOS(destination);
                    fps = ff.createPrintStream(os);
                    writeOutput(fps, this.err, responseCode, entity);
                }
                finally {
                    IO.close(os);
                    IO.close(fps);
                }
                
                this.out.println("File written to: " + destination);
            }
            else {
                writeOutput(this.out, this.err, responseCode, entity);
            }
        }

        return responseCode;
    }

    private String getFileOutputLocation(HttpResponse response) throws UnsafePathException {
        String result = null;
        
        // Only the first Content-Disposition header is examined, and within it the first element
        // named exactly "attachment"; an "inline" disposition yields null.
        Header contentDisp = response.getFirstHeader("Content-Disposition");
        if (contentDisp != null) {
            HeaderElement attachmentHeaderElem = null;
            for (HeaderElement header : contentDisp.getElements()) {
                if (header.getName().equals("attachment")) {
                    attachmentHeaderElem = header;
                    break;
                }
            }
            
            if (attachmentHeaderElem != null) {
                NameValuePair filename = attachmentHeaderElem
                        .getParameterByName("filename");
                if (filename != null) {
                    // The filename is turned into a relative path first; if Paths.isPathSafe
                    // rejects the result, UnsafePathException is thrown before any file is opened.
                    result = Paths.forceRelativePath(filename.getValue());
                    
                    if (!Paths.isPathSafe(result)) {
                        throw new UnsafePathException("Unsafe path in content-disposition: " + result);
                    }
                    return result;
                }
            }
        }
        
        return result;
    }
    
    private void writeOutput(PrintStream out, PrintStream err, int responseCode, HttpEntity entity) throws IOException {

        if (isGoodResponseCode(responseCode)) {
            // A 2xx response with no body just prints a confirmation line.
            if (entity == null || entity.getContent() == null) {
                out.println("Operation succeeded.");
            }
            else {
                // Binary bodies are copied byte for byte through the FileFactory; a missing
                // content type counts as not binary.
                if (isOctetStream(ContentType.get(entity))) {
                    ff.copy(entity.getContent(), out);
                }
                else {
                    String responseString = IO.readText(entity.getContent(), "UTF-8");

                    JSONObject responseJsonObject;
                    try {
                        // Parsing is tried as an object, then as an array, each re-indented by two
                        // spaces; text that is neither is printed unchanged.
                        responseJsonObject = new JSONObject(responseString);
                        out.println(responseJsonObject.toString(2));
                    }
                    catch (JSONException objectException) {
                        JSONArray responseJsonArray;
                        try {
                            responseJsonArray = new JSONArray(responseString);
                            out.println(responseJsonArray.toString(2));
                        }
                        catch (JSONException arrayException) {
                            out.print(responseString);
                        }
                    }
                    out.println();
                }
            }
        }
        else {
            // Failures print the raw body to err, or only the status code when there is no body.
            if (entity == null || entity.getContent() == null) {
                err.println("Operation failed: " + responseCode);
            }
            else {
                err.println(IO.readText(entity.getContent(), "UTF-8"));
            }
        }
    }

    private boolean isGoodResponseCode(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }

    private boolean isOctetStream(ContentType ct) {
        if (ct == null) {
            return false;
        }
        return ct.getMimeType().equalsIgnoreCase(ContentType.APPLICATION_OCTET_STREAM.getMimeType());
    }
}
