/*
 * Downloads a version's artifacts, or a single file from them, from the server's CLI endpoint and
 * saves the response body to a local file. execute builds the query URL with getUrl, derives a
 * local file name, joins it to the optional location, then streams a GET response to disk while
 * printing a text progress bar. A non-2xx status aborts with an exception that carries the
 * response body, and the request's connection is released however execute ends.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Download one or all version files based upon the given params
 */
public class DownloadVersionFilesCommand {
    private final String baseUrl;
    private final String component;
    private final String version;
    /**
     * Not final because execute appends a trailing separator to it, so a second call sees the
     * adjusted value.
     */
    private String location;
    private final String singleFilePath;
    private final HttpClient client;


    public DownloadVersionFilesCommand(String baseUrl, HttpClient client,
            String component, String version, String location, String singleFilePath) {
        this.baseUrl = baseUrl.replaceAll("/+$", ""); // remove trailing slashes
        this.component = component;
        this.version = version;
        this.client = client;
        this.location = location;
        this.singleFilePath = singleFilePath;
    }

    public void execute() throws Exception {
        System.out.print("[#         ]\r");

        String fileName = "";
        String url = getUrl("/downloadArtifacts",
                "version", this.version,
                "component", this.component,
                "location", this.location,
                "singleFilePath", this.singleFilePath);

        // With no single file path the name is "<component>_<version>_artifacts.zip", or just
        // "<version>_artifacts.zip" when component is empty; e.g. component "web" and version
        // "1.2" give "web_1.2_artifacts.zip".
        if (StringUtils.isEmpty(singleFilePath)) {
            if (!StringUtils.isEmpty(component)) {
                fileName += component + "_";
            }
            fileName += version + "_artifacts.zip";
        }
        else {
            fileName = singleFilePath;
            // Only the part after the last '/' is kept, so "lib/a/b.jar" is saved as "b.jar"; a
            // path with no '/' is used whole.
            int i = singleFilePath.lastIndexOf('/');
            if (i >= 0) {
                fileName = singleFilePath.substring(i+1);
            }
        }
        HttpGet method = new HttpGet(url);

        System.out.println("Downloading...");

        // The separator makes the location act as a directory; an empty location is left as is,
        // and a null one makes the file land in the working directory.
        if (!StringUtils.isEmpty(location) && !location.endsWith(File.separator)) {
            location = location + File.separator;
        }

        String filePath = fileName;
        if (location != null) {
            filePath = location + fileName;
        }

        final File download = new File(filePath);
        final File parent = download.getParentFile();

        System.out.print("[##        ]\r");

        HttpResponse response = this.client.execute(method);
        try {
            int code = response.getStatusLine().getStatusCode();
            if (code < 200 || code >= 300) {
                String message = EntityUtils.toString(response.getEntity(), IO.utf8());
                throw new Exception("Request error: " + code + ": " + message);
            }
            // Parent directories are created only after a 2xx status, so a failed request creates
            // nothing on disk.
            if (parent != null) {
                parent.mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(download)) {
                try (InputStream inputStream = response.getEntity().getContent()) {
                    System.out.print("[###       ]\r");
                    IO.copy(inputStream, fos);
                    System.out.print("[######### ]\r");
                    System.out.print("[##########]\n");
                }
            }

            System.out.println("Completed.\n\nDownloaded to " + download.getAbsolutePath());
        }
        finally {
            method.releaseConnection();
        }
    }

    private String getUrl(String path, Object... parameters) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(this.baseUrl);
        sb.append("/cli/version");
        sb.append(path);

        if ((parameters != null) && (parameters.length > 0)) {
            sb.append('?');
            for (int i = 0; i < parameters.length; i+=2) {
                // Pairs whose value is null are left out of the query entirely.
                if (parameters[i + 1] == null) {
                    continue;
                }
                sb.append(URLEncoder.encode(parameters[i].toString(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(parameters[i + 1].toString(), "UTF-8"));
                sb.append('&');
            }
            // Drops the trailing '&', or the lone '?' when every value was null.
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }
}
