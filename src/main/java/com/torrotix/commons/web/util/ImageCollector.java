/*
 * Lists the image files in a web-app directory at most once per HTTP session: the first call scans
 * the directory and marks the session, and every later call in that session returns an empty list.
 */
package com.torrotix.commons.web.util;

import com.torrotix.commons.web.WebException;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Utility for collecting images from a directory.
 * 
 */
public class ImageCollector {
    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    
    private static final String IMAGES_COLLECTED_ATTRIBUTE_NAME = ImageCollector.class.getCanonicalName() + ".ImagesCollected";
    
    //----------------------------------------------------------------------------------------------
    public static List<File> collect(final HttpServletRequest request, 
                                     final String imgDirRelativePath, 
                                     final long maxFileLength)
    throws WebException {
        final List<File> result = new ArrayList<File>();
        
        final HttpSession session = request.getSession();
        // The marker is set only after a successful scan, so a missing or invalid directory throws
        // again on the next call instead of being skipped.
        if (session.getAttribute(IMAGES_COLLECTED_ATTRIBUTE_NAME) == null) {
            final ServletContext context = session.getServletContext();
            final File imgDir = new File(context.getRealPath(imgDirRelativePath));
            if (!imgDir.exists()) {
                throw new WebException("Cannot find directory " + imgDir);
            }
            if (!imgDir.isDirectory()) {
                throw new WebException(imgDir + " is not a directory");
            }
            
            final File[] imgFiles = imgDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(final File file) {
                    // Keeps regular files strictly smaller than maxFileLength whose names end, in
                    // any letter case, in .jpg, .jpeg, .gif or .png, so a limit of zero keeps
                    // nothing.
                    return (file.isFile() && file.length() < maxFileLength
                            && (file.getName().toLowerCase().endsWith(".jpg")
                                || file.getName().toLowerCase().endsWith(".jpeg")
                                || file.getName().toLowerCase().endsWith(".gif")
                                || file.getName().toLowerCase().endsWith(".png")));
                }
            });
            // listFiles returns null on an I/O error, which gives an empty list while the session
            // is still marked.
            if (imgFiles != null) {
                result.addAll(Arrays.asList(imgFiles));
            }
            
            session.setAttribute(IMAGES_COLLECTED_ATTRIBUTE_NAME, true);
        }
        
        return result;
    }
}
