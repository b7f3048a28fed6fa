package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.ModeParseException;
import com.torrotix.commons.util.unix.UnixPermissions;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the paths under a base directory that match the include and exclude patterns, as set up
 * by a {@link FileListerBuilder}. Directories are walked depth first, a directory before its
 * contents and names in sorted order. Symbolic links are never followed.
 */
public class FileLister {

    /**
     * Only recognised when it is a whole name between slashes. "a**" is an ordinary name pattern
     * in which each "*" is a run of characters.
     */
    private static final String MATCH_ANY_DEPTH = "**";

    private final File base;
    /**
     * Patterns are split into names once, here, so each path is matched name by name without
     * reparsing. The builder's lists are copied, so later builder changes do not reach this
     * lister.
     */
    private final List<String[]> includes = new ArrayList<String[]>();
    private final List<String[]> excludes = new ArrayList<String[]>();
    private final FileListerBuilder.Permissions permissions;
    private final FileListerBuilder.Symlinks symlinks;
    private final FileListerBuilder.Directories directories;

    FileLister(File base, List<String> includes, List<String> excludes,
            FileListerBuilder.Permissions permissions, FileListerBuilder.Symlinks symlinks,
            FileListerBuilder.Directories directories) {
        this.base = base;
        for (String include : includes) {
            this.includes.add(tokenize(include));
        }
        for (String exclude : excludes) {
            this.excludes.add(tokenize(exclude));
        }
        this.permissions = permissions;
        this.symlinks = symlinks;
        this.directories = directories;
    }

    /**
     * @return the matching paths, relative to the base directory (the base itself is not listed)
     * @throws IOException if the base is not a readable directory or a path cannot be read
     */
    public List<TypedFile> list()
    throws IOException {
        if (!base.isDirectory()) {
            throw new IOException("Not a directory: " + base.getPath());
        }
        List<TypedFile> result = new ArrayList<TypedFile>();
        listDirectory(base.toPath(), "", result);
        return result;
    }

    private void listDirectory(Path dir, String dirPath, List<TypedFile> result)
    throws IOException {
        List<Path> children = new ArrayList<Path>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path child : stream) {
                children.add(child);
            }
        }
        // A directory stream gives no order. Sorting makes the listing repeatable and keeps each
        // directory ahead of its contents.
        Collections.sort(children);

        for (Path child : children) {
            // dirPath is "" at the base and otherwise ends in "/", so entries read like "a/b.txt",
            // with the base itself never listed.
            String path = dirPath + child.getFileName().toString();
            String[] segments = path.split("/");

            // Tested before the directory case so a link to a directory is never walked. With
            // Symlinks.EXCLUDE the link and everything behind it is skipped.
            if (Files.isSymbolicLink(child)) {
                if (symlinks == FileListerBuilder.Symlinks.INCLUDE && isIncluded(segments)) {
                    // The target is kept as the link stores it, which may be relative, and is
                    // never resolved.
                    String linkPath = Files.readSymbolicLink(child).toString();
                    result.add(new TypedFile(path, FileType.SYMLINK, linkPath,
                            new HashSet<Object>()));
                }
            }
            else if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
                // Directories are checked against the excludes only; include patterns do not
                // decide whether a directory is listed.
                if (directories == FileListerBuilder.Directories.INCLUDE_ALL
                        && !matchesAny(excludes, segments)) {
                    result.add(new TypedFile(path, FileType.DIRECTORY, null,
                            new HashSet<Object>()));
                }
                if (!isSubtreeExcluded(segments)) {
                    listDirectory(child, path + "/", result);
                }
            }
            else if (Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS)) {
                if (isIncluded(segments)) {
                    result.add(new TypedFile(path, FileType.REGULAR, null,
                            filePermissionViews(child)));
                }
            }
        }
    }

    private Set<Object> filePermissionViews(Path file)
    throws IOException {
        Set<Object> views = new HashSet<Object>();
        // File systems without a POSIX attribute view give the file no permission view.
        if (permissions == FileListerBuilder.Permissions.FILE_EXECUTE_ONLY
                && Files.getFileAttributeView(file, PosixFileAttributeView.class,
                        LinkOption.NOFOLLOW_LINKS) != null) {
            int mode = toMode(Files.getPosixFilePermissions(file, LinkOption.NOFOLLOW_LINKS));
            // 0111 is the owner, group and others execute bits. 0755 qualifies; 0644 gives no
            // view.
            if ((mode & 0111) != 0) {
                try {
                    // For 0755, toOctalString gives "755".
                    views.add(UnixPermissions.createFromOctal(Integer.toOctalString(mode), "", ""));
                }
                catch (ModeParseException e) {
                    // toOctalString of nine permission bits is always a valid mode
                    throw new IllegalStateException(e);
                }
            }
        }
        return views;
    }

    private static int toMode(Set<PosixFilePermission> permissions) {
        int mode = 0;
        // The enum lists OWNER_READ first and OTHERS_EXECUTE last, from bit 8 down to bit 0.
        for (PosixFilePermission permission : permissions) {
            // Ordinal 0 (OWNER_READ) gives 0400 and ordinal 8 (OTHERS_EXECUTE) gives 0001.
            // GROUP_WRITE, ordinal 4, gives 0400 >> 4 = 020.
            mode |= 0400 >> permission.ordinal();
        }
        return mode;
    }

    private boolean isIncluded(String[] segments) {
        // No includes means every path passes; a matching exclude always wins.
        return (includes.isEmpty() || matchesAny(includes, segments))
                && !matchesAny(excludes, segments);
    }

    /**
     * True when an exclude pattern "X/**" has X matching the directory, so it also matches
     * everything below it and the directory need not be walked.
     */
    private boolean isSubtreeExcluded(String[] segments) {
        for (String[] exclude : excludes) {
            // last is -1 for an empty pattern, such as one made from a blank string.
            int last = exclude.length - 1;
            if (last >= 0 && exclude[last].equals(MATCH_ANY_DEPTH)
                    && matchPath(exclude, 0, last, segments, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Split a pattern into names. "\" counts as "/", a leading "/" is dropped and a trailing "/"
     * means everything below, as "/**" does.
     */
    private static String[] tokenize(String pattern) {
        String normalized = pattern.trim().replace('\\', '/');
        if (normalized.endsWith("/")) {
            normalized += MATCH_ANY_DEPTH;
        }
        List<String> tokens = new ArrayList<String>();
        for (String token : normalized.split("/")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens.toArray(new String[tokens.size()]);
    }

    private static boolean matchesAny(List<String[]> patterns, String[] segments) {
        for (String[] pattern : patterns) {
            if (matchPath(pattern, 0, pattern.length, segments, 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Match pattern names [pi, pend) against path names from si on; "**" stands for any number of
     * names, including none.
     */
    private static boolean matchPath(String[] pattern, int pi, int pend, String[] path, int si) {
        while (pi < pend) {
            if (pattern[pi].equals(MATCH_ANY_DEPTH)) {
                // next may reach path.length so "**" can take every remaining name. Shorter spans
                // are tried first.
                for (int next = si; next <= path.length; next++) {
                    if (matchPath(pattern, pi + 1, pend, path, next)) {
                        return true;
                    }
                }
                return false;
            }
            if (si >= path.length || !matchName(pattern[pi], path[si])) {
                return false;
            }
            pi++;
            si++;
        }
        return si == path.length;
    }

    /**
     * Match one name against a pattern where "*" is any run of characters and "?" is one.
     */
    private static boolean matchName(String pattern, String name) {
        // Matching is case-sensitive. On a mismatch it backtracks to the last "*", which then
        // takes one more character.
        int pi = 0;
        int ni = 0;
        // Position of the last "*" seen, or -1 before any. Without a "*", a mismatch fails at
        // once.
        int star = -1;
        int starMatch = 0;
        while (ni < name.length()) {
            if (pi < pattern.length()
                    && (pattern.charAt(pi) == '?' || pattern.charAt(pi) == name.charAt(ni))) {
                pi++;
                ni++;
            }
            else if (pi < pattern.length() && pattern.charAt(pi) == '*') {
                star = pi++;
                starMatch = ni;
            }
            else if (star >= 0) {
                pi = star + 1;
                // The "*" grows by one. For "*.jar" against "x.y.jar", the first "." fails at "y",
                // then the match resumes from the second ".".
                ni = ++starMatch;
            }
            else {
                return false;
            }
        }
        // Trailing stars match the empty rest, so "a*" matches "a".
        while (pi < pattern.length() && pattern.charAt(pi) == '*') {
            pi++;
        }
        return pi == pattern.length();
    }
}
