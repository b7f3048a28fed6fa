package com.torrotix.ds.client;

/**
 * Some string-manipulation utility methods.
 */
class HelpUtil {

    /**
     * Copy s to sb, splitting it into fixed-width lines.
     *
     * Lines are split at the last space character that falls within the available width of the
     * line. If there are no spaces in the string, it will be split at the "available width"
     * character boundary corresponding to the string's length.
     *
     * @param sb
     *            (output) The copy of s will be appended to this StringBuilder.
     * @param s
     *            The string to copy.
     * @param indent
     *            The number of spaces by which linewrapped lines should be indented from non-
     *            wrapped lines.
     * @param charsPerLine
     *            The effective width of the output stream to which the whole set of lines is
     *            written (e.g. 80 for an 80-character-width terminal).
     */
    static void manageLineWrapping(StringBuilder sb, String s, int indent, int charsPerLine) {
        // The platform separator is used so wrapped help text matches the local line endings.
        final String LS = System.getProperty("line.separator");
        // For example, charsPerLine 80 and indent 20 give 60 characters per line.
        int availablePerLine = charsPerLine - indent;  // effective for every line but the first.

        // Build the indentation prefix of " " * indent
        StringBuilder offsetBuilder = new StringBuilder();
        for (int i = 0; i < indent; i++) {
            offsetBuilder.append(" ");
        }

        boolean firstLine = true;
        int i;

        // Each pass trims the remainder so the space at the split point doesn't start the next
        // line. The loop stops once the remainder fits.
        for (s = s.trim(); s.length() > availablePerLine; s = s.substring(i).trim()) {
            if (firstLine) {
                // don't indent the first line, since it's inline with the flag names. Any
                // subsequent lines will be indented.
                firstLine = false;
            }
            else {
                sb.append(offsetBuilder.toString());
            }

            // Find the last space within the available width.
            i = s.lastIndexOf(" ", availablePerLine);
            if (i <= 0) {
                // there aren't any spaces in the line, so split between characters to avoid
                // infinite loop (i.e. don't backtrack to 0 looking for the next character).
                i = availablePerLine;
            }

            // The split falls just before the space. With 10 available, "alpha beta gamma" yields
            // "alpha beta", then an indented "gamma".
            sb.append(s.substring(0, i)).append(LS);
        }

        if (!firstLine) {
            // if we had more than one line, we need to indent the last partial - otherwise it's
            // already indented because of the previous "if".
            sb.append(offsetBuilder.toString());
        }
        // The remainder is always written, so even empty input produces one line separator.
        sb.append(s).append(LS);
    }



}
