/*
 * Gathers a local directory tree into path entries and posts request bodies to a component-version
 * endpoint on a server. The first constructor builds a ClientPathEntryBuilder over the base
 * directory with include and exclude patterns, a normalized path prefix, SHA-256 hashes, all
 * directories, no symlinks and, optionally, file execute bits. getEntries lists and hashes files
 * through that builder, and getFile maps an entry path, which starts with the prefix, back to a
 * file under base. post sends an entity to the fixed endpoint and fails on any non-2xx status.
 * File and POST creation go through Factory, which the second constructor accepts from the caller.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.ClientPathEntry;
import com.torrotix.vfs.common.ClientPathEntryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

class AddVersionFilesCommandHelper
{
    String component;
    String version;
    final String prefix;
    final boolean verbose;

    /**
     * Trims the prefix, then strips trailing slashes, then leading slashes, then leading "./" or
     * ".\" pairs, and finally maps a lone "." to empty. For example, " /./a/b// " trims to
     * "/./a/b//", loses its trailing slashes to give "/./a/b", loses the leading slash to give
     * "./a/b", and ends as "a/b". A null or empty prefix gives "".
     */
    private static String sanitizePrefix(String prefix)
    {
        if (!StringUtils.isEmpty(prefix)) {
            prefix = prefix.trim();
            while (prefix.endsWith("/")) {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
            while (prefix.startsWith("/")) {
                prefix = prefix.substring(1);
            }
            while (prefix.startsWith("./") || prefix.startsWith(".\\")) {
                prefix = prefix.substring(2);
            }
            if (".".equals(prefix)) {
                prefix = "";
            }
            return prefix;
        }
        else {
            return "";
        }
    }
    
    /**
     * The complete endpoint URL, and the local root that both entry listing and getFile resolve
     * against.
     */
    private final String url;
    private final File base;
    private final HttpClient client;
    private final ClientPathEntryBuilder pathEntryBuilder;
    private final Factory factory;

    AddVersionFilesCommandHelper(
        String component, String version,
        String prefix,
        String baseUrl,
        File base,
        String[] includes, String[] excludes, Charset charset, String[] extensions,
        HttpClient client,
        boolean saveExecuteBits, boolean verbose)
    {
        this(
            component, version, sanitizePrefix(prefix), baseUrl.replaceAll("/+$", "") + "/cli-internal/version/addVersionFilesFull", base,
            new ClientPathEntryBuilder()
                .baseFile(base)
                .includes(includes)
                .excludes(excludes)
                .pathPrefix(sanitizePrefix(prefix))
                .directories(FileListerBuilder.Directories.INCLUDE_ALL)
                .permissions(builderPermissions(saveExecuteBits))
                .symlinks(FileListerBuilder.Symlinks.EXCLUDE)
                .hashAlgorithms("SHA-256")
                .charset(charset)
                .extensions(extensions),
            client,
            new Factory(),
            verbose);
    }

    /**
     * When requested, only the execute bit of files is recorded; otherwise no permissions are
     * kept.
     */
    private static FileListerBuilder.Permissions builderPermissions(boolean saveExecute) {
        if (saveExecute) {
            return FileListerBuilder.Permissions.FILE_EXECUTE_ONLY;
        }

        return FileListerBuilder.Permissions.NONE;
    }
    
    /**
     * Stores the prefix and URL as given, so callers must pass an already-sanitized prefix and the
     * full endpoint URL.
     */
    AddVersionFilesCommandHelper(
        String component, String version,
        String prefix,
        String fullUrl,
        File base,
        ClientPathEntryBuilder pathEntryBuilder,
        HttpClient client,
        Factory fileFactory,
        boolean verbose)
    {
        this.component = component;
        this.version = version;
        this.url = fullUrl;
        this.prefix = prefix;
        this.verbose = verbose;
        this.base = base;
        this.client = client;
        this.pathEntryBuilder = pathEntryBuilder;
        this.factory = fileFactory;
    }

    /**
     * stripPrefix drops the first prefix.length() characters. With prefix "a/b" and path
     * "a/b/x.txt" it leaves "/x.txt", which File(parent, child) resolves to base/x.txt. The path
     * must be at least as long as the prefix, or substring throws.
     */
    File getFile(String path)
    {
        return factory.newFile(base, stripPrefix(path));
    }

    void post(HttpEntity entity) throws Exception
    {
        HttpPost post = factory.newPost(url);
        post.setEntity(entity);
        execute(post);
    }

    /**
     * Any status outside 200–299 becomes an exception carrying the response body, which may be
     * null. The finally block releases the connection on success, on an error status, and when
     * client.execute throws.
     */
    private void execute(HttpRequestBase method) throws Exception {
        try {
            HttpResponse response = client.execute(method);
            int code = response.getStatusLine().getStatusCode();
            if (code < 200 || code >= 300) {
                String message = readResponse(response);
                throw new Exception("Request error: " + code + ": " + message);
            }
        }
        finally {
            method.releaseConnection();
        }
    }

    /**
     * Returns null when the response has no entity or no content stream. Otherwise it decodes the
     * body as UTF-8 whatever charset the response declares, and try-with-resources closes the
     * stream.
     */
    private String readResponse(HttpResponse response) throws IOException
    {
        String result = null;
        if (response.getEntity() != null) {
            try (InputStream in = response.getEntity().getContent()) {
                if (in != null) {
                    result = IO.readText(in, IO.utf8());
                }
            }
        }
        return result;
    }

    private String stripPrefix(String path) {
        return path.substring(prefix.length());
    }

    /**
     * Creates File and HttpPost instances; a replacement passed to the second constructor changes
     * how getFile and post build them.
     */
    static class Factory {
        File newFile(File parent, String path) {
            return new File(parent, path);
        }

        HttpPost newPost(String url) {
            return new HttpPost(url);
        }
    }

    /**
     * Walks and hashes the file system again on each call, so two calls can return different
     * entries if the tree changes in between.
     */
    public ClientPathEntry[] getEntries() throws NoSuchAlgorithmException, IOException {
        return this.pathEntryBuilder.buildEntries();
    }
}
