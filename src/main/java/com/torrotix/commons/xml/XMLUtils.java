package com.torrotix.commons.xml;

/**
 * Helpers for writing XML and HTML text.
 */
public class XMLUtils {

    private XMLUtils() {
    }

    /**
     * Escape the five XML special characters so the text is safe in element content and in
     * quoted attribute values.
     *
     * @return the escaped text, or "" for null
     */
    public static String escapeStringAndNull(String text) {
        if (text == null) {
            return "";
        }
        // Sized to the input; escaping only lengthens the text, and StringBuilder grows as needed.
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                // A numeric reference is used because HTML 4 defines no &apos; entity.
                case '\'':
                    result.append("&#39;");
                    break;
                // All other characters, control characters included, are copied unchanged.
                default:
                    result.append(c);
            }
        }
        return result.toString();
    }
}
