package com.torrotix.commons.fileutils.filelister;

import java.util.Collections;
import java.util.Set;

/**
 * One path found by a {@link FileLister}.
 */
public class TypedFile {

    private final String path;
    private final FileType type;
    /**
     * Null unless the type is SYMLINK.
     */
    private final String linkPath;
    private final Set<Object> permissionViews;

    TypedFile(String path, FileType type, String linkPath, Set<Object> permissionViews) {
        this.path = path;
        this.type = type;
        this.linkPath = linkPath;
        // A read-only view over a set that the lister creates for each entry and then drops, so
        // callers cannot change it.
        this.permissionViews = Collections.unmodifiableSet(permissionViews);
    }

    /**
     * @return the path relative to the lister's base directory, with "/" between names
     */
    public String path() {
        return path;
    }

    public FileType type() {
        return type;
    }

    /**
     * @return the target of a symlink as the link itself stores it, or null for other types
     */
    public String linkPath() {
        return linkPath;
    }

    /**
     * @return the recorded permission views, such as a UnixPermissions; empty when none were
     * recorded (never null)
     */
    public Set<Object> permissionViews() {
        return permissionViews;
    }
}
