package com.torrotix.commons.fileutils.filelister;

/**
 * The kind of a listed path.
 */
public enum FileType {
    /**
     * Only these kinds are listed; other file system entries are skipped.
     */
    REGULAR,
    DIRECTORY,
    SYMLINK;
}
