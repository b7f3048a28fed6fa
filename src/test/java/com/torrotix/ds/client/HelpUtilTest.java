/*
 * Checks how HelpUtil.manageLineWrapping appends wrapped text to a builder, with wrap showing each
 * line break as | so the layout fits in one string.
 */
package com.torrotix.ds.client;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpUtilTest {

    private static String wrap(String s, int indent, int width) {
        StringBuilder sb = new StringBuilder(">");
        HelpUtil.manageLineWrapping(sb, s, indent, width);
        return sb.toString().replace(System.lineSeparator(), "|");
    }

    @Test
    public void wrapsAtTheLastSpaceThatFitsAndIndentsFollowingLines() {
        // Surrounding spaces are trimmed and the text ends with a line break.
        assertEquals(">short text|", wrap("  short text ", 2, 12));
        // width 12 - indent 2 = 10 characters per line
        assertEquals(">aaaa bbbb|  cc dd eee|  f|", wrap("aaaa bbbb cc dd eee f", 2, 12));
        assertEquals(">aaaa|  bbbbbbbbbb|  c|", wrap("aaaa bbbbbbbbbb c", 2, 12));
        // A line exactly 10 characters long still fits.
        assertEquals(">aaaa bbbbb|  ccc|", wrap("aaaa bbbbb ccc", 2, 12));
        // no space within the width: a hard split
        assertEquals(">abcdefghij|  klmnopqrst|  uv w|", wrap("abcdefghijklmnopqrstuv w", 2, 12));
    }
}
