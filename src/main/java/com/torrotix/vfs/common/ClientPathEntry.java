package com.torrotix.vfs.common;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.ModeParseException;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Describes a path, and appropriate metadata, for a manifest.  This class is
 * used to define what files should be included in a manifest.
 */
public class ClientPathEntry
implements ClientObject, Comparable<ClientPathEntry> {
    /**
     * Matches "mode:user:group" as written by getStringPermissions; each part may be empty but
     * none may contain a colon.
     */
    private static final Pattern unixPermsPattern
    = Pattern.compile("([^:]*):([^:]*):([^:]*)");

    /**
     * Create a path entry for a directory.
     * 
     * @param path the path of the entry (not null)
     * @param lastModified the time last modified, or null
     * @param permissionViews permissions for the element, or null.  <b>Note:</b> this collection is
     * a collection that could contain multiple possible views on the permissions of the path.
     * Clients are free to choose the view that is most useful to them.
     * 
     * @return A path entry that describes a directory with the given data (not null)
     */
    public static ClientPathEntry createDirectory(String path, Long lastModified, 
                                            Set<?> permissionViews) {
        // Directories always get length 0 and version 1, whatever the file system reports.
        return new ClientPathEntryBuilder()
        .path(path)
        .type(FileType.DIRECTORY)
        .length(0)
        .lastModified(lastModified)
        .permissionsViews(permissionViews)
        .version(1)
        .build();
    }

    /**
     * Create a path entry for a regular file.
     * 
     * @param path the path of the entry (not null)
     * @param contentHash the hash value of the file's content (not null)
     * @param length the length, in bytes, of the file
     * @param lastModified the time last modified, as reported by the file system
     * @param permissionViews permissions for the element, or null.  <b>Note:</b> this collection is
     * a collection that could contain multiple possible views on the permissions of the path.
     * Clients are free to choose the view that is most useful to them.
     * 
     * @return A path entry that describes a file with the given data (not null)
     */
    public static ClientPathEntry createFile(String path, Hash contentHash, long length, 
                                       Long lastModified, Set<?> permissionViews) {
        // This overload sets no version, so the entry gets the builder's default of 0 rather than
        // 1.
        return new ClientPathEntryBuilder()
        .path(path)
        .hash(contentHash)
        .type(FileType.REGULAR)
        .length(length)
        .lastModified(lastModified)
        .permissionsViews(permissionViews)
        .build();
    }

    /**
     * Create a path entry for a file with a character encoding.
     * 
     * @param path the path of the entry (not null)
     * @param characterEncoding the character encoding to use for the file contents (e.g. UTF-8, ASCII)
     * @param contentHash the hash value of the file's content (not null)
     * @param length the length, in bytes, of the file
     * @param lastModified the time last modified, as reported by the file system
     * @param permissionViews permissions for the element, or null.  <b>Note:</b> this collection is
     * a collection that could contain multiple possible views on the permissions of the path.
     * Clients are free to choose the view that is most useful to them.
     * 
     * @return A path entry that describes a file with the given data (not null)
     */
    public static ClientPathEntry createFile(String path, Charset characterEncoding, 
                                    Hash contentHash, long length,
                                    Long lastModified, Set<?> permissionViews) {
        return new ClientPathEntryBuilder()
        .path(path)
        .type(FileType.REGULAR)
        .charset(characterEncoding)
        .hash(contentHash)
        .length(length)
        .lastModified(lastModified)
        .permissionsViews(permissionViews)
        .build();
    }

    /**
     * Create a path entry for a regular file.
     * 
     * @param path the path of the entry (not null)
     * @param characterEncoding the character encoding to use for the file contents (e.g. UTF-8, ASCII)
     * @param primaryHash the hash value of the file's content used to retrieve the contents (not null)
     * @param length the length, in bytes, of the file
     * @param lastModified the time last modified, as reported by the file system
     * @param permissionViews permissions for the element, or null.  <b>Note:</b> this collection is
     * a collection that could contain multiple possible views on the permissions of the path.
     * Clients are free to choose the view that is most useful to them.
     * @param additionalHashes additional hashes of the file that can be checked
     * 
     * @return A path entry that describes a file with the given data (not null)
     */
    public static ClientPathEntry createFile(String path, Charset characterEncoding, 
                                    Hash primaryHash, long length,
                                    Long lastModified, Set<?> permissionViews,
                                    List<Hash> additionalHashes) {
        // The additional hashes are kept after the primary hash; getAllHashes() returns the
        // primary first, then these in the given order.
        return new ClientPathEntryBuilder()
        .path(path)
        .type(FileType.REGULAR)
        .charset(characterEncoding)
        .hash(primaryHash)
        .length(length)
        .lastModified(lastModified)
        .permissionsViews(permissionViews)
        .additionalHashes(additionalHashes)
        .version(1)
        .build();
    }
    /**
     * Build a path entry for a symlink
     * 
     * @param path the path of the entry (not null)
     * @param linkPath the path that the symlink resolves to
     * @param lastModified the time last modified, as reported by the file system
     * @param permissionViews permissions for the element, or null.  <b>Note:</b> this collection is
     * a collection that could contain multiple possible views on the permissions of the path.
     * Clients are free to choose the view that is most useful to them.
     * 
     * @return A path entry that describes a symlink with the given data (not null)
     */
    public static ClientPathEntry createSymlink(String path, String linkPath, Long lastModified,
                                            Set<?> permissionViews) {
        // Symlinks have no content hash; only the target path is recorded, and the length is fixed
        // at 0.
        return new ClientPathEntryBuilder()
        .path(path)
        .type(FileType.SYMLINK)
        .length(0)
        .lastModified(lastModified)
        .linkPath(linkPath)
        .permissionsViews(permissionViews)
        .version(1)
        .build();
    }
    
    /**
     * Create path entries from the file system.
     * 
     * @param baseFile base file to start from
     * @param includes path patterns to include
     * @param excludes path patters to exclude
     * @param includeDirectories include directory entries in the file lister
     * @param includePermissions include permissions in the file lister
     * @param resolveSymlinks traverse symbolic links/shortcuts in the file lister
     * @param hashAlgorithm hash algorithm used when generating contentHash
     * @return the path entries found under the base file
     * @throws IOException if the files cannot be read
     * @throws NoSuchAlgorithmException if the hash algorithm is unknown
     */
    public static ClientPathEntry[] createPathEntriesFromFileSystem(File baseFile,
                                                         String[] includes, 
                                                         String[] excludes,
                                                         FileListerBuilder.Directories includeDirectories,
                                                         FileListerBuilder.Permissions includePermissions,
                                                         FileListerBuilder.Symlinks resolveSymlinks,
                                                         String hashAlgorithm)
    throws IOException, NoSuchAlgorithmException {
        // The single algorithm yields only a primary hash per file, so entries made here carry no
        // additional hashes.
        return new ClientPathEntryBuilder()
        .baseFile(baseFile)
        .includes(includes)
        .excludes(excludes)
        .directories(includeDirectories)
        .permissions(includePermissions)
        .symlinks(resolveSymlinks)
        .hashAlgorithms(hashAlgorithm)
        .buildEntries();
    }

    /**
     * Create path entries from the file system.
     * 
     * @param baseFile base file to start from
     * @param includes path patterns to include
     * @param excludes path patters to exclude
     * @param pathPrefix the prefix to add to the paths of all entries
     * @param includeDirectories include directory entries in the file lister
     * @param includePermissions include permissions in the file lister
     * @param resolveSymlinks traverse symbolic links/shortcuts in the file lister
     * @param hashAlgorithms all hash algorithms used when generating contentHash
     * @return the path entries found under the base file
     * @throws IOException if the files cannot be read
     * @throws NoSuchAlgorithmException if a hash algorithm is unknown
     */
    public static ClientPathEntry[] createPathEntriesFromFileSystemWithPrefix(File baseFile,
                                                         String[] includes, 
                                                         String[] excludes,
                                                         String pathPrefix,
                                                         FileListerBuilder.Directories includeDirectories,
                                                         FileListerBuilder.Permissions includePermissions,
                                                         FileListerBuilder.Symlinks resolveSymlinks,
                                                         String... hashAlgorithms)
    throws IOException,
    NoSuchAlgorithmException {
        // The prefix is normalized by buildEntries, so "\a\b\" and "a/b" give the same entry
        // paths.
        return new ClientPathEntryBuilder()
        .baseFile(baseFile)
        .includes(includes)
        .excludes(excludes)
        .pathPrefix(pathPrefix)
        .directories(includeDirectories)
        .permissions(includePermissions)
        .symlinks(resolveSymlinks)
        .hashAlgorithms(hashAlgorithms)
        .buildEntries();
    }

    /**
     * Create an instance of ClientPathEntry containing the data for this JSON representation.
     * 
     * @param json the JSON serialization of an {@link ClientPathEntry} instance
     * 
     * @return A path entry with the contents of the given JSON object (not null)
     */
    public static ClientPathEntry fromJSON(JSONObject json)
    throws JSONException {
        // Reverses toJSON(): optional keys are read only when present, while path, version, type
        // and length are required and a missing one throws JSONException.
        ClientPathEntry result = null;
        
        try {
            String path = json.getString("path");

            Hash contentHash = null;
            if (json.has("contentHash")) {
                contentHash = Hash.hashForString(json.getString("contentHash"));
            }
            int version = json.getInt("version");
            // An unknown type name throws IllegalArgumentException, not JSONException.
            FileType type = FileType.valueOf(json.getString("type"));
            long length = json.getLong("length");
            
            Charset charset = null;
            if (json.has("charset")) {
                // An unknown or unsupported charset name throws an unchecked exception from
                // Charset.forName.
                charset = Charset.forName(json.getString("charset"));
            }
            Long lastModified = null;
            if (json.has("modified")) {
                lastModified = Long.valueOf(json.getLong("modified"));
            }
            
            String linkPath = null;
            if (FileType.SYMLINK.equals(type)) {
                // linkPath is read only for symlinks, matching what toJSON() writes.
                linkPath = json.getString("linkPath");
            }
            
            Set<Object> permissionViews = null;
            if (json.has("unixPermissions")) {
                permissionViews = new HashSet<Object>();
                Matcher matcher = unixPermsPattern.matcher(json.getString("unixPermissions"));
                // A value that does not match the pattern is dropped without an error, leaving an
                // empty permission set.
                if (matcher.matches()) {
                    String mode = matcher.group(1);
                    String user = matcher.group(2);
                    String group = matcher.group(3);
                    permissionViews.add(UnixPermissions.createFromOctal(mode, user, group));
                }
            }
            
            List<Hash> additionalHashes = null;
            if (json.has("additionalHashes")) {
                additionalHashes = new ArrayList<Hash>();
                JSONArray jsonHashes = json.getJSONArray("additionalHashes");
                for (int i = 0; i < jsonHashes.length(); i++) {
                    additionalHashes.add(Hash.hashForString(jsonHashes.getString(i)));
                }
            }
            
            result = new ClientPathEntryBuilder()
            .path(path)
            .type(type)
            .charset(charset)
            .hash(contentHash)
            .length(length)
            .lastModified(lastModified)
            .linkPath(linkPath)
            .permissionsViews(permissionViews)
            .additionalHashes(additionalHashes)
            .version(version)
            .build();

        } catch (ModeParseException e) {
            // Only mode parse failures are wrapped; the cause is passed on as message text alone.
            throw new JSONException("Unable to parse permissions from JSON: "+e.getMessage());
        }

        return result;
    }


    private String path;
    private Hash contentHash;
    private FileType type;
    private long length;
    private Long lastModified;
    private String linkPath;
    private Map<Class<?>, Object> permissionMap;
    /**
     * Never null; an absent list leaves it empty.
     */
    private List<Hash> additionalHashes = new ArrayList<Hash>();
    private int version;
    private Charset charset;
    

    /**
     * Unlike the builder constructor, this one leaves charset null and copies the additional
     * hashes into its own list.
     */
    protected ClientPathEntry(String path, FileType type, Hash contentId,
                                long length, Long lastModified, String linkPath,
                                Set<?> permissionViews, List<Hash> additionalHashes, int version) {
        this.path = path;
        contentHash = contentId;
        this.type = type;
        this.length = length;
        this.lastModified = lastModified;
        this.linkPath = linkPath;
        this.version = version;
        
        if (additionalHashes != null) {
            this.additionalHashes.addAll(additionalHashes);
        }

        Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
        if (permissionViews != null) {
            for (Object permissionView : permissionViews) {
                Class<?> permissionViewClass = permissionView.getClass();
                // Views are keyed by their exact runtime class, so two views of the same class
                // cannot both be held.
                if (map.containsKey(permissionViewClass)) {
                    throw new IllegalArgumentException("Found multiple instances of the same "
                            + "permission view, " + permissionViewClass
                            + ", for a manifest ");
                }
                map.put(permissionViewClass, permissionView);
            }
        }

        // Wrapped so callers cannot swap views after construction.
        permissionMap = Collections.unmodifiableMap(map);
    }

    /**
     * @return The path of this entry (not null)
     */
    public String getPath() {
        return path;
    }
    
    /**
     * 
     * @return The file name portion of the path of this entry (not null)
     */
    public String getName() {
        String path = getPath();
        // Text after the last "/"; a path with no slash is returned whole, and one ending in "/"
        // gives "".
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * @return The contents hash.
     */
    public Hash getContentHash() {
        return contentHash;
    }

    /**
     * @return The additional hashes of this entry's contents
     */
    public List<Hash> getAdditionalHashes() {
        // Returns a copy so callers cannot change this entry's hash list.
        return new ArrayList<Hash>(additionalHashes);
    }

    /**
     * @return The contents hashes (contentHash and any additional hashes)
     */
    public List<Hash> getAllHashes() {
        List<Hash> hashes = new ArrayList<Hash>();
        if (this.contentHash != null) {
            hashes.add(this.contentHash);
        }
        hashes.addAll(this.additionalHashes);
        return hashes;
    }

    /**
     * @return The version of this entry.
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * @return The type of this entry (directory, file, etc)
     */
    public FileType getType() {
        return type;
    }

    /**
     * @return The length of the file in bytes
     */
    public long getLength() {
        return length;
    }

    /**
     * @return The time that the file contents were last modified, according to when the source file
     * system was scanned, or null if not tracking time modified
     */
    public Long getLastModified() {
        return lastModified;
    }
    
    /**
     * @return the actual file or directory that the SYMLINK resolves to
     */
    public String getLinkPath() {
        return linkPath;
    }

    /**
     * @param viewClass the class of the type of view to return (not null).  Should be a class that
     * represents interface or class used to view some meta-data about the path.  Once such view
     * class is {@link UnixPermissions}.
     *
     * @return A view instance as identified by the given class, or null if none exists for that
     * class.
     */
    public <T> T getPermissionView(Class<T> viewClass) {
        // The lookup is by exact class, so asking for a supertype or interface of a stored view
        // returns null.
        return viewClass.cast(permissionMap.get(viewClass));
    }

    /**
     * @return An immutable set containing all permission views stored in this manifest entry
     * (not null).  Note: the permission-view objects in the set should also be immutable
     */
    public Set<?> getPermissionViews() {
        return Collections.unmodifiableSet(new HashSet<Object>(permissionMap.values()));
    }
    
    /**
     * Create a JSON representation of this object.
     * 
     * @return A JSON serialization of this object (not null)
     */
    public JSONObject toJSON()
    throws JSONException {
        // Keys written here must match the ones fromJSON reads, or a round trip loses data.
        JSONObject json = new JSONObject();
        
        // Write base path info.
        json.put("path", getPath());
        if (getContentHash() != null) {
            json.put("contentHash", getContentHash().toString());
        }
        json.put("version", getVersion());
        json.put("type", getType().name());
        if (getCharset() != null) {
            json.put("charset", getCharset().name());
        }
        json.put("length", getLength());
        if (getLastModified() != null) {
            json.put("modified", getLastModified().longValue());
        }
        if (FileType.SYMLINK.equals(getType())) {
            json.put("linkPath", getLinkPath());
        }
        
        // Write out any permissions.
        for (Object permissionView : getPermissionViews()) {
            if (permissionView instanceof UnixPermissions) {
                UnixPermissions unixPermissions = (UnixPermissions)permissionView;
                // At most one UnixPermissions view can exist, so this key is written no more than
                // once.
                json.put("unixPermissions", getStringPermissions(unixPermissions));
            }
            else {
                // Only Unix permissions can be serialized; any other view type makes the whole
                // entry fail.
                throw new JSONException("Unrecognized entry permission on entry " + getPath()
                        + ", permission class " + permissionView.getClass());
            }
        }
        
        // Write out any additional hashes.
        List<Hash> additionalHashes = getAdditionalHashes();
        if (additionalHashes != null && !additionalHashes.isEmpty()) {
            JSONArray jsonHashes = new JSONArray();
            for (Hash hash : additionalHashes) {
                jsonHashes.put(hash.toString());
            }
            json.put("additionalHashes", jsonHashes);
        }
         
        return json;
    }

    private String getStringPermissions(UnixPermissions permissions) {
        // For example mode 755, user "root" and group "wheel" give "755:root:wheel".
        return permissions.getOctalMode() + ":" + permissions.getUser() + ":"
            + permissions.getGroup();
    }

    /**
     * Sort the entry by path
     */
    public int compareTo(ClientPathEntry pathEntry) {
        // Ordered by path alone, so two entries with the same path compare as equal even if their
        // other data differs.
        return getPath().compareTo(pathEntry.getPath());
    }

    /**
     * @return The character encoding the file content is stored as (e.g. UTF-8, US-ASCII)
     */
    public Charset getCharset() {
        return charset;
    }

    /**
     * Sets the character encoding the file is stored with to the given value.
     * @param charset value to set the encoding to
     */
    protected void setCharset(Charset charset) {
        // Called by the builder after listing to mark files whose extension matches.
        this.charset = charset;
    }

    /**
     * Create an entry from the state of the given builder.
     * @param builder  contains all of the model properties in a ClientPathEntryBuilder object
     */
    public ClientPathEntry(ClientPathEntryBuilder builder) {
        this.path = builder.path;
        this.contentHash = builder.contentHash;
        this.type = builder.type;
        this.length = builder.length;
        this.lastModified = builder.lastModified;
        this.linkPath = builder.linkPath;
        // The builder's list is shared rather than copied, so later additionalHashes() calls on
        // that builder also change this entry.
        this.additionalHashes = builder.additionalHashes;
        this.version = builder.version;
        this.charset = builder.charset;

        Map<Class<?>, Object> map = new HashMap<Class<?>, Object>();
        if (builder.permissionViews != null) {
            for (Object permissionView : builder.permissionViews) {
                Class<?> permissionViewClass = permissionView.getClass();
                if (map.containsKey(permissionViewClass)) {
                    // Two views with the same runtime class are rejected, since each class maps to
                    // one view.
                    throw new IllegalArgumentException("Found multiple instances of the same "
                            + "permission view, " + permissionViewClass
                            + ", for a manifest ");
                }
                map.put(permissionViewClass, permissionView);
            }
        }

        // Wrapped so the permission views cannot be changed after construction.
        permissionMap = Collections.unmodifiableMap(map);
    }

}
