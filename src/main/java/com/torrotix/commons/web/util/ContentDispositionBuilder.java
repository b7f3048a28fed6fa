package com.torrotix.commons.web.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.StringUtils;

/**
 * Content Disposition builder helps to construct values of header Content-Disposition
 * to provide attachment and filename information.
 * <p>
 * This implementation supports only "attachment" disposition.
 * <p>
 * For example:
 * <pre>ContentDispositionBuilder contentDispositionBuilder = new ContentDispositionBuilder();
 * contentDispositionBuilder.setForceDownload(true);
 * contentDispositionBuilder.setFileName("myreport.pdf");
 * String contentDispositionValue = contentDispositionBuilder.build();    
 * response.setHeader(ContentDispositionBuilder.CONTENT_DISPOSITION_HEADER, contentDispositionValue);</pre>
 * 
 */
public class ContentDispositionBuilder {
    /**
     * The Content-Disposition HTTP header name
     */
    public static String CONTENT_DISPOSITION_HEADER = "Content-Disposition";
    
    /**
     * Java6Initializer helps to initialize text normalize logic for the java 6 and above.
     * The required logic is not present in older versions and then it will be ignored
     */
    private static class Java6Initializer {
        /**
         * Resolved by reflection so the class loads on runtimes without java.text.Normalizer; both
         * fields stay null if any lookup fails.
         */
        private static Method normalize;
        private static Object NFD;
        
        static {
            try {
                Class<?> Normalizer = Class.forName("java.text.Normalizer");
                Class<?> Form = Class.forName("java.text.Normalizer$Form");
                normalize = Normalizer.getMethod("normalize", CharSequence.class, Form);
                NFD = Form.getField("NFD").get(null);
            } catch (Exception e) {
                NFD = null;
                normalize = null;
            }
        }
        
        /**
         * Normalize value
         * @param value input string
         * @return normalized string with remaining non-ASCII characters replaced by '_'. If normalization
         * logic is not available then only the replacement is applied to the original value
         */
        public static String toASCII(String value) {
            String result = value;
            // Normalizer is present in java 6 and above
            if (normalize != null) {
                try {
                    // NFD splits accented letters into a base letter and combining marks, e.g. "é"
                    // becomes "e" plus U+0301, so removing the marks leaves "e".
                    String decomposedValue = (String) normalize.invoke(null, value, NFD);
                    // remove accents and convert umlauts
                    result = decomposedValue.replaceAll("[\\p{InCombiningDiacriticalMarks}\\p{IsLm}\\p{IsSk}]", "");
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                    // ignore
                }
            }
            // Anything still outside ASCII becomes '_', e.g. "报告.pdf" becomes "__.pdf", so the
            // plain filename parameter is always ASCII.
            return result.replaceAll("[^\\p{ASCII}]", "_");
        }
    }
    
    /**
     * forceDownload flag forces browsers to download file. Otherwise it will be opened in same window
     */
    private boolean forceDownload = true;
    
    /**
     * fileName for saving in local file system. It can include Unicode characters without restrictions. 
     */
    private String fileName = null;
    
    public ContentDispositionBuilder() {
    }
    
    /**
     * @param fileName name for saving in local file system. It can include Unicode characters without restrictions.
     */
    public ContentDispositionBuilder(String fileName) {
        setFileName(fileName);
    }
    
    /**
     * @param forceDownload  if true then browser has to download file, otherwise it will be opened in the same browser window (if it is supported)
     */
    public void setForceDownload(boolean forceDownload) {
        this.forceDownload = forceDownload;
    }

    /**
     * @return boolean value
     */
    public boolean isForceDownload() {
        return forceDownload;
    }

    /**
     * @param fileName name for saving in local file system. It can include Unicode characters without restrictions.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return fileName name for saving in local file system.
     */
    public String getFileName() {
        return fileName;
    }
    
    /**
     * @return value of the Content-Disposition HTTP header
     */
    public String build() {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        // Without forceDownload the value begins with no disposition type, and with an empty file
        // name as well the result is an empty string.
        if (forceDownload) {
            result.append("attachment");
            first = false;
        }
        // Null and empty names both skip the filename parameters.
        if (StringUtils.isNotEmpty(fileName)) {
            try {
                PercentCodec codec = new PercentCodec();
                // percent-encoded UTF-8 file name
                if (!first) {
                    // next argument must be separated by "; "
                    result.append("; ");
                }
                // The extended filename* form carries the exact name percent-encoded, e.g. "a
                // b.pdf" gives filename*=UTF-8''a%20b.pdf, assuming PercentCodec encodes spaces as
                // %20.
                result.append("filename*=UTF-8''" + codec.encode(fileName));
                first = false;
            } catch (EncoderException e) {
                throw new RuntimeException(e);
            }

            // plain ASCII fallback file name
            if (!first) {
                // next argument must be separated by "; "
                result.append("; ");
            }
            // The quoted ASCII filename is always added after filename*, so clients that ignore
            // the extended form still get a usable name.
            String asciiFilename = Java6Initializer.toASCII(fileName);
            // escape quotes using RFC 2616 rules
            result.append("filename=\"" + asciiFilename.replace("\"", "\\\"") + "\"");
            first = false;
        }
        return result.toString();
    }
}
