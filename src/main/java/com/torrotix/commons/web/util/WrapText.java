package com.torrotix.commons.web.util;

/**
 * Breaks up long lines of text into lines by inserting break tags,
 * so they fit into display windows in HTML pages.
 */
public class WrapText {
    
    private static final String br = "<br/>";
    
    /**
     * @param val the text to wrap.
     * @param maxWidth the maximum characters to inject an HTML break on.
     * @return the wrapped text
     */
    public static String wrapText(String val, int maxWidth) {
        // Null, or text no longer than maxWidth, is returned unchanged. maxWidth must be positive,
        // since zero fails in the capacity division.
        if (val != null && val.length() > maxWidth) {
            StringBuffer result = new StringBuffer(val.length() + br.length()*(val.length() / maxWidth));
            int idx = 0;
            // For example, "abcdefghij" at width 4 gives "abcd<br/>efgh<br/>ij". At width 5,
            // "abcdefgh" gives "abcde<br/>fgh", with no trailing break.
            do {
                result.append(val.substring(idx, idx + maxWidth));
                result.append(br);
                idx += maxWidth;
            } while (idx >= val.length() || idx + maxWidth < val.length());
            
            result.append(val.substring(idx, val.length()));
            
            return result.toString();
        }
        else {
            return val;
        }
    }
}
