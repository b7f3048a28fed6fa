/*
 * Parses whitelist text, one line at a time, into a Whitelist. Empty lines and lines starting with
 * '#' are skipped. Lines of the form "+ regex" become include patterns and "- regex" become
 * exclude patterns. Any other line, or a regex that will not compile, stops the build with an
 * IOException.
 */
package com.torrotix.commons.web.filter.csrf;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class WhitelistBuilder {

    // Matches a comment line starting with '#'.
    private final Pattern comment = Pattern.compile("^\\s*#.*$");

    // Matches lines with the include prefix only.
    private final Pattern include = Pattern.compile("^\\s*\\+\\s+(.*)$");

    // Matches lines with the exclude prefix only.
    private final Pattern exclude = Pattern.compile("^\\s*-\\s+(.*)$");

    public Whitelist build(BufferedReader in) throws IOException {
        List<Pattern> includes = new ArrayList<Pattern>();
        List<Pattern> excludes = new ArrayList<Pattern>();

        String line;
        // The reader is read to its end but not closed here; the caller owns it.
        while ((line = in.readLine()) != null) {
            // Empty lines and lines beginning with '#' are skipped.
            line = line.trim();
            if (line.length() == 0 || comment.matcher(line).matches()) {
                continue;
            }
            Matcher im = include.matcher(line);
            // The prefix must be followed by at least one whitespace character, so "+^/a$" is not
            // an include and fails below as invalid syntax.
            if (im.matches()) {
                Pattern p;
                try {
                    p = Pattern.compile(im.group(1).trim());
                }
                catch (PatternSyntaxException e) {
                    // The PatternSyntaxException is not attached as a cause, so the message holds
                    // only the whole offending line.
                    throw new IOException("Invalid include pattern: " + line);
                }
                includes.add(p);
                continue;
            }
            Matcher em = exclude.matcher(line);
            if (em.matches()) {
                Pattern p;
                try {
                    p = Pattern.compile(em.group(1).trim());
                }
                catch (PatternSyntaxException e) {
                    throw new IOException("Invalid exclude pattern: " + line);
                }
                excludes.add(p);
            }
            else {
                // For example "* ^/a$" or "+" alone reaches this branch, because neither prefix
                // pattern matches it.
                throw new IOException("Invalid syntax: " + line);
            }
        }
        // Input with no include lines yields a whitelist that accepts no path.
        return new Whitelist(includes, excludes);
    }

}
