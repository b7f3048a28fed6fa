package com.torrotix.commons.util;

/**
 * Checks for paths that come from outside, such as a file name sent by a server.
 */
public class Paths {

    private Paths() {
    }

    /**
     * Strip what makes a path absolute: a Windows drive ("C:") and leading "/" or "\"
     * characters, so "/etc/x" gives "etc/x" and "C:\a\b" gives "a\b".
     */
    public static String forceRelativePath(String path) {
        if (path == null) {
            return null;
        }
        String result = path;
        // Strips a single drive prefix only; "C:" alone gives "".
        if (result.length() >= 2 && result.charAt(1) == ':' && Character.isLetter(result.charAt(0))) {
            result = result.substring(2);
        }
        int start = 0;
        // Strips a whole run, so "//a" and "\\a" both give "a".
        while (start < result.length() && isSeparator(result.charAt(start))) {
            start++;
        }
        return result.substring(start);
    }

    /**
     * @return true if the path is relative and names something below its starting directory,
     * never climbing above it through ".." segments ("a/../b" is safe, "a/../../b" and ".." are
     * not)
     */
    public static boolean isPathSafe(String path) {
        // Empty paths and any NUL character are rejected outright.
        if (path == null || path.isEmpty() || path.indexOf('\0') >= 0) {
            return false;
        }
        // A leading separator or ":" as the second character rejects the path, so "a:b" is
        // rejected too.
        if (isSeparator(path.charAt(0)) || (path.length() >= 2 && path.charAt(1) == ':')) {
            return false;
        }
        int depth = 0;
        // Either separator splits, so "a\..\..\b" is judged like "a/../../b".
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals("..")) {
                depth--;
                if (depth < 0) {
                    return false;
                }
            }
            else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        // The depth must end above zero, so ".", "a/.." and "./" are rejected for naming the
        // starting directory itself.
        return depth > 0;
    }

    private static boolean isSeparator(char c) {
        return c == '/' || c == '\\';
    }
}
