package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.fileutils.filelister.TypedFile;
import com.torrotix.commons.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class builds the {@link ClientPathEntry} instances from input it was provided.
 *
 */
public class ClientPathEntryBuilder {
    /**
     * These package-private fields are read directly by the ClientPathEntry builder constructor.
     */
    String path;
    Hash contentHash;
    FileType type;
    long length;
    Long lastModified;
    String linkPath;
    Set<?> permissionViews;
    /**
     * Starts empty and only grows; additionalHashes() appends and never replaces.
     */
    List<Hash> additionalHashes = new ArrayList<Hash>();
    int version;
    Charset charset;

    private String[] extensions;
    private String[] includes;
    private String[] excludes;
    private String pathPrefix;
    private FileListerBuilder.Symlinks symlinks;
    private FileListerBuilder.Permissions permissions;
    private FileListerBuilder.Directories directories;
    private String[] hashAlgorithms;
    private File baseFile;

    public ClientPathEntryBuilder() {
        super();
    }

    /**
     * Set the path for file the ClientPathEntry represents.
     * @param path relative path on disk the file is located at
     * @return this builder object
     */
    public ClientPathEntryBuilder path(String path) {
        this.path = path;
        return this;
    }

    /**
     * Set the base file for the file lister.
     * @param baseFile  the source files to look through
     * @return this builder object
     */
    public ClientPathEntryBuilder baseFile(File baseFile) {
        this.baseFile = baseFile;
        return this;
    }

    /**
     * Set the byte hashing information the file contains.
     * @param contentHash  byte hash of the file contents
     * @return this builder object
     */
    public ClientPathEntryBuilder hash(Hash contentHash) {
        this.contentHash = contentHash;
        return this;
    }

    /**
     * Set the type of content represented by ClientPathEntry.
     * @param type   the type of ClientPathEntry
     * @return this builder object
     */
    public ClientPathEntryBuilder type(FileType type) {
        this.type = type;
        return this;
    }

    /**
     * Set the length of the entry in bytes.
     * @param length  the content length of the ClientPathEntry
     * @return this builder object
     */
    public ClientPathEntryBuilder length(long length) {
        this.length = length;
        return this;
    }

    /**
     * Set the time the file was last modified.
     * @param lastModified  the last modified time as a java time stamp
     * @return this builder object
     */
    public ClientPathEntryBuilder lastModified(Long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Set the target the entry points to if it is a symlink.
     * @param linkPath the path of the symlink target
     * @return this builder object
     */
    public ClientPathEntryBuilder linkPath(String linkPath) {
        this.linkPath = linkPath;
        return this;
    }

    /**
     * Set the permission views of the entry (Ex. UnixPermissions).
     * @param permissionViews the permission views to apply to the ClientPathEntry
     * @return this builder object
     */
    public ClientPathEntryBuilder permissionsViews(Set<?> permissionViews) {
        this.permissionViews = permissionViews;
        return this;
    }

    /**
     * Set whether the file lister includes permissions when listing files.
     * @param permissions the permissions setting for the file lister
     * @return this builder object
     */
    public ClientPathEntryBuilder permissions(FileListerBuilder.Permissions permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Set additional byte hashes for the file content to verify identity.
     * @param additionalHashes   a list of additional byte hashes to verify the content with
     * @return this builder object
     */
    public ClientPathEntryBuilder additionalHashes(List<Hash> additionalHashes) {
        // Appends to any hashes added before; null is ignored.
        if (additionalHashes != null) {
            for (Hash hash : additionalHashes) {
                this.additionalHashes.add(hash);
            }
        }
        return this;
    }

    /**
     * Set the version number for the ClientPathEntry.
     * @param version the version of the entry
     * @return this builder object
     */
    public ClientPathEntryBuilder version(int version) {
        this.version = version;
        return this;
    }

    /**
     * Set the character set of the entry, also applied to listed files matching the extensions.
     * @param charset the text style to save the ClientPathEntry as ("UTF-8", etc.)
     * @return this builder object
     */
    public ClientPathEntryBuilder charset(Charset charset) {
        this.charset = charset;
        return this;
    }

    /**
     * Set the file extensions whose listed entries get the charset.
     * @param extensions extensions to save in the given charset declared
     * @return this builder object
     */
    public ClientPathEntryBuilder extensions(String[] extensions) {
        this.extensions = extensions;
        return this;
    }

    /**
     * Build a ClientPathEntry from the current builder state.
     * @return the default built ClientPathEntry object
     */
    public ClientPathEntry build() {
        return new ClientPathEntry(this);
    }

    /**
     * Set file patterns to include in the path entries.
     * @param includes      input into the path entries content
     * @return this builder object
     */
    public ClientPathEntryBuilder includes(String[] includes) {
        this.includes = includes;
        return this;
    }

    /**
     * Set the file patterns to exclude from the path entries.
     * @param excludes      files to not include in the path entry
     * @return this builder object
     */
    public ClientPathEntryBuilder excludes(String[] excludes) {
        this.excludes = excludes;
        return this;
    }

    /**
     * Set the default path prefix that will be prefixed onto the generated entry paths.
     * @param pathPrefix prefix of the path before the file contents are listed
     * @return this builder object
     */
    public ClientPathEntryBuilder pathPrefix(String pathPrefix) {
        this.pathPrefix = pathPrefix;
        return this;
    }

    /**
     * Set how the file lister handles symlinks.
     * @param symlinks        the symlinks setting for the file lister
     * @return this builder object
     */
    public ClientPathEntryBuilder symlinks(FileListerBuilder.Symlinks symlinks) {
        this.symlinks = symlinks;
        return this;
    }

    /**
     * Set the directories to include in the listed path entries.
     * @param directories     include the directory files in the file list path entries
     * @return this builder object
     */
    public ClientPathEntryBuilder directories(FileListerBuilder.Directories directories) {
        this.directories = directories;
        return this;
    }

    /**
     * Set the byte hashing algorithm to use when loading the path entry content.
     * @param hashAlgorithms byte hashing algorithm to use when hashing existing file contents
     * @return this builder object
     */
    public ClientPathEntryBuilder hashAlgorithms(String... hashAlgorithms) {
        this.hashAlgorithms = hashAlgorithms;
        return this;
    }

    /**
     * Build an array of ClientPathEntry objects from the parameters passed in to the custom builder.
     * @return the ClientPathEntry array containing the files listed from the current state
     * @throws NoSuchAlgorithmException  if the passed in algorithm is non-existent
     * @throws IOException               if the base file cannot be read
     */
    public ClientPathEntry[] buildEntries() throws NoSuchAlgorithmException, IOException {
        // Lists the files under the base file and turns them into entries, with an extra directory
        // entry for the prefix when one is set.
        FileListerBuilder builder = new FileListerBuilder(baseFile);

        if (includes != null) {
            builder.include(includes);
        }

        if (excludes != null) {
            builder.exclude(excludes);
        }

        // Backslashes become "/" and leading or trailing slashes are stripped, so "\out\lib\"
        // becomes "out/lib".
        if (!StringUtil.isEmpty(pathPrefix)) {    
            pathPrefix = pathPrefix.replace('\\', '/');
            
            while (pathPrefix.endsWith("/")) {
                pathPrefix = pathPrefix.substring(0, pathPrefix.length() - 1);
            }
            
            while (pathPrefix.startsWith("/")) {
                pathPrefix = pathPrefix.substring(1);
            }
        }

        // Null means no extensions, so no charset is applied to any entry.
        if (extensions == null) {
            extensions = new String[0];
        }

        builder.permissions(permissions);
        builder.symlinks(symlinks);
        builder.directories(directories);

        FileLister lister = builder.build();
        List<TypedFile> entryList = lister.list();

        List<ClientPathEntry> pathEntryList = new ArrayList<ClientPathEntry>();
        
        // The prefix gets its own directory entry first, so the listed paths beneath it have a
        // parent. This entry has no version or timestamp.
        if (!StringUtil.isEmpty(pathPrefix)) {
            pathEntryList.add(new ClientPathEntryBuilder()
            .path(pathPrefix)
            .type(FileType.DIRECTORY)
            .build());
        }

        for (TypedFile typedFile : entryList) {
            String path = typedFile.path();
            File file = new File(baseFile, path);
            // Length and time come from the file on disk at listing time, not from the lister.
            long length = file.length();
            long lastModified = file.lastModified();
            String linkPath = typedFile.linkPath();
            Set<?> permissionViews = typedFile.permissionViews();
            
            if (!StringUtil.isEmpty(pathPrefix)) {
                // For example, prefix "out/lib" and path "a.txt" give "out/lib/a.txt".
                path = pathPrefix + "/" + path;
            }
            
            if (FileType.REGULAR.equals(typedFile.type())) {
                // The first hash is the primary content hash, the rest are additional hashes.
                List<Hash> hashes =
                        Hash.hashesForFile(file, hashAlgorithms);
                // Fails with an exception if no hash algorithm was set and the list comes back
                // empty.
                Hash hash = hashes.remove(0);
                pathEntryList.add(ClientPathEntry.createFile(path, null, hash,
                        length, lastModified, permissionViews, hashes));
            }
            else if (FileType.DIRECTORY.equals(typedFile.type())) {
                pathEntryList.add(ClientPathEntry
                        .createDirectory(path, lastModified, permissionViews));
            } else if (FileType.SYMLINK.equals(typedFile.type())) {

                pathEntryList.add(ClientPathEntry
                        .createSymlink(path, linkPath, lastModified, permissionViews));
            }
        }

        Matcher matcher = null;

        Pattern pattern = null;
        // Each extension is used as a regular expression against the file name, so an extension
        // with regex characters such as "." matches more than the literal text.
        for (String extension : extensions) {
            pattern = Pattern.compile(".*\\." + extension);
            for (ClientPathEntry pathEntry : pathEntryList) {
                if (pathEntry.getType().equals(FileType.REGULAR)) {
                    matcher = pattern.matcher(pathEntry.getName());
                    if (matcher.matches()) {
                        // Applied after the entries are built; with a null charset this sets
                        // nothing.
                        pathEntry.setCharset(charset);
                    }
                }
            }
        }

        return pathEntryList.toArray(new ClientPathEntry[pathEntryList.size()]);
    }

}
