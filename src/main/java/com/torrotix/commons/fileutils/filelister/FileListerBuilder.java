package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sets up a {@link FileLister} over a base directory. Unset (or null) settings list no
 * directories, record no permissions and list symlinks as links.
 */
public class FileListerBuilder {

    /**
     * Whether directory entries are listed. INCLUDE_ALL lists every directory that no exclude
     * pattern matches, whatever the include patterns say.
     */
    public enum Directories {
        /**
         * Directories are still walked, only not listed.
         */
        EXCLUDE,
        INCLUDE_ALL;
    }

    /**
     * Which permissions are recorded as views on the listed files.
     */
    public enum Permissions {
        /** No permission views at all. */
        NONE,
        /**
         * A UnixPermissions view (mode only, empty user and group) for each regular file that has
         * an execute bit set; other paths get none.
         */
        FILE_EXECUTE_ONLY;
    }

    /**
     * How symbolic links are treated. Links are never followed.
     */
    public enum Symlinks {
        /** Listed as SYMLINK entries carrying their target. */
        INCLUDE,
        /** Left out, along with anything reached through them. */
        EXCLUDE;
    }

    private final File base;
    private final List<String> includes = new ArrayList<String>();
    private final List<String> excludes = new ArrayList<String>();
    /**
     * These defaults are what the null arguments to the setters below return to.
     */
    private Permissions permissions = Permissions.NONE;
    private Symlinks symlinks = Symlinks.INCLUDE;
    private Directories directories = Directories.EXCLUDE;

    /**
     * @param base the directory to list (not null)
     */
    public FileListerBuilder(File base) {
        this.base = base;
    }

    /**
     * Add Ant-style patterns ("**", "*", "?", e.g. "**&#47;*.jar") for files to list. With no include
     * patterns every file is listed.
     */
    public FileListerBuilder include(String[] patterns) {
        // Patterns accumulate over calls and are parsed only in build(). A null array throws
        // NullPointerException.
        includes.addAll(Arrays.asList(patterns));
        return this;
    }

    /**
     * Add Ant-style patterns for paths to leave out; they win over the includes.
     */
    public FileListerBuilder exclude(String[] patterns) {
        excludes.addAll(Arrays.asList(patterns));
        return this;
    }

    public FileListerBuilder permissions(Permissions permissions) {
        // Null returns to the default, so the lister never compares against null.
        this.permissions = permissions == null ? Permissions.NONE : permissions;
        return this;
    }

    public FileListerBuilder symlinks(Symlinks symlinks) {
        this.symlinks = symlinks == null ? Symlinks.INCLUDE : symlinks;
        return this;
    }

    public FileListerBuilder directories(Directories directories) {
        this.directories = directories == null ? Directories.EXCLUDE : directories;
        return this;
    }

    /**
     * The lister parses its own copy of the patterns, so the builder can be changed and built
     * again without touching earlier listers.
     */
    public FileLister build() {
        return new FileLister(base, includes, excludes, permissions, symlinks, directories);
    }
}
