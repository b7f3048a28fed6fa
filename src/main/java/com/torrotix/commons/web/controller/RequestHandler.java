/*
 * Parses a servlet request once into a map from field name to a list of values, and offers typed
 * getters over that map. Multipart requests go through Commons FileUpload: form fields become
 * UTF-8 strings, and non-empty uploads become FileItem objects, with their base file names listed
 * under the field name plus "_filename". Other requests copy every value from getParameterValues.
 * All getters read the map built at construction. Most return null when a field is absent or
 * unparseable, and the single-value getters use only the first value.
 */
package com.torrotix.commons.web.controller;

import com.torrotix.commons.web.WebException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class RequestHandler {

    private static final Logger logger = Logger.getLogger(RequestHandler.class);
    
    private final HttpServletRequest request;
    
    /**
     * Maps each field name to its values in arrival order. Values are String or FileItem, and a
     * name may map to an empty list.
     */
    private final Hashtable<String, Vector<Object>> params;
    
    
    RequestHandler(HttpServletRequest request) throws WebException {
        
        this.request = request;
        // Parsing happens in the constructor, so a multipart body is read only once per handler.
        params = parseRequest(request);
    }
    
    private Hashtable<String, Vector<Object>> parseRequest(HttpServletRequest request) 
    throws WebException {
        Hashtable<String, Vector<Object>> params = new Hashtable<String, Vector<Object>>();
        
        if (ServletFileUpload.isMultipartContent(request)) {
            // DiskFileItemFactory with default settings keeps small uploads in memory and writes
            // larger ones to temporary files.
            FileItemFactory factory = new DiskFileItemFactory();
            try {
                List<FileItem> fileItemsList = 
                    (new ServletFileUpload(factory)).parseRequest(request);
                Iterator<FileItem> iterator = fileItemsList.iterator();
                while (iterator.hasNext()) {
                    FileItem fileItem = iterator.next();
                    String name = fileItem.getFieldName();
                    // Both lists are created on the first item of a name, so later items with the
                    // same name append to them. For form fields the "_filename" list stays empty.
                    if (!params.containsKey(name)) {
                        params.put(name, new Vector<Object>());
                        params.put(name + "_filename", new Vector<Object>());
                    }
                    if (fileItem.isFormField()) {
                        try {
                            params.get(name).addElement(fileItem.getString("UTF-8"));
                        }
                        catch (UnsupportedEncodingException exc) {
                            logger.error("This should never happen", exc);
                        }
                    }
                    else {
                        // An empty upload, such as a file input left blank, adds nothing. The
                        // field is still present, but its lists are empty.
                        if (fileItem.getSize() > 0L) {
                            // new File(...).getName() keeps only the last path segment of the
                            // client-supplied name, split by the server's separator.
                            params.get(name + "_filename").addElement(
                                    new File(fileItem.getName()).getName());
                            params.get(name).addElement(fileItem);
                        }
                    }
                }
            }
            catch (FileUploadException exc) {
                // Parsing failures reach the caller as a WebException.
                throw new WebException(exc);
            }
        }
        else {
            Enumeration<String> paramNames = request.getParameterNames();
            while (paramNames.hasMoreElements()) {
                String name = paramNames.nextElement();
                if (!params.containsKey(name)) {
                    params.put(name, new Vector<Object>());
                }
                
                // Values keep the order given by getParameterValues, so firstElement is the first
                // submitted value.
                String[] values = request.getParameterValues(name);
                for (String value : values) {
                    params.get(name).addElement(value);
                }
            }
        }
        
        return params;
    }
    
    /**
     * Get the value of request field as a String. 
     * The value must only occur once. If there are multiple values then only the first
     * value is used.
     * All strings will be trimmed and empty strings will be returned as null.  
     *  
     * @param name  Request field name.
     * @return  Value of request field
     */
    public String getString(String name) {
        String result = null;
        // The isEmpty check covers fields whose upload was empty. For an uploaded file the text is
        // that FileItem's toString. Example: "  abc " gives "abc", and "   " gives null.
        if (params.containsKey(name) && !params.get(name).isEmpty()) {
            result = params.get(name).firstElement().toString();
            if (result != null) {
                result = result.trim();
                if (result.length() == 0) {
                    result = null;
                }
            }
        }
        return result;
    }
    
    public FileItem getFileItem(String name) {
        FileItem result = null;
        if (params.containsKey(name) &&
                !params.get(name).isEmpty()) {
            // Expects the first value to be an uploaded file; a plain form field under this name
            // makes the cast throw ClassCastException.
            result = (FileItem) params.get(name).firstElement();
        }
        return result;
    }
    
    public FileItem[] getFileItemArray(String name) {
        // Returns null, not an empty array, when no value exists. Every value under the name must
        // be a FileItem.
        FileItem[] result = null;
        List<FileItem> fileItems = new ArrayList<FileItem>();
        if (params.containsKey(name)) {
            for (Object object : params.get(name)) {
                fileItems.add((FileItem) object);
            }
        }
        
        if (!fileItems.isEmpty()) {
            result = fileItems.toArray(new FileItem[0]);
        }
        return result;
    }
    
    public FileItem[] getFileItemArrayByPrefix(String namePrefix) {
        FileItem[] result = null;
        List<FileItem> fileItems = new ArrayList<FileItem>();
        // Unlike getFileItemArray, non-file values are skipped, so "_filename" lists and form
        // fields that share the prefix add nothing. For example, prefix "photo" collects the
        // uploads from "photo1" and "photo2". The order follows Hashtable key iteration, which is
        // unspecified.
        for (String paramName : params.keySet()) {
            if (paramName.startsWith(namePrefix)) {
                for (Object object : params.get(paramName)) {
                    if (object instanceof FileItem) {
                        fileItems.add((FileItem) object);
                    }
                }
            }
        }
        if (!fileItems.isEmpty()) {
            result = fileItems.toArray(new FileItem[0]);
        }
        return result;
    }
    
    public Long getLong(String name) {
        Long result = null;
        
        //
        // If the request contains the specified name then get the value
        // 
        if (params.containsKey(name)) {
            try {
                // The value is not trimmed, so " 5" and "abc" both raise NumberFormatException and
                // give a null result.
                result = Long.parseLong(params.get(name).firstElement().toString());
            }
            catch (NumberFormatException exc) {
            }
        }
        
        return result;
    }

    public Long[] getLongArray(String name) {
        Long[] result = null;
        List<Long> longs = new ArrayList<Long>();
        if (params.containsKey(name)) {
            for (Object object : params.get(name)) {
                try {
                    // Bad entries are skipped one by one: ["3", "x", "5"] gives [3, 5]. If none
                    // parse, the result is null.
                    longs.add(Long.parseLong(object.toString()));
                }
                catch (NumberFormatException exc) {
                }
            }
        }
        if (!longs.isEmpty()) {
            result = longs.toArray(new Long[0]);
        }
        return result;
    }

    public Double getDouble(String name) {
        Double result = null;
        
        //
        // If the request contains the specified name then get the value
        // 
        if (params.containsKey(name)) {
            try {
                // Double.parseDouble trims surrounding whitespace, unlike the integer parsers.
                result = Double.parseDouble(params.get(name).firstElement().toString());
            }
            catch (NumberFormatException exc) {
            }
        }
        
        return result;
    }

    public Integer getInteger(String name) {
        Integer result = null;
        
        //
        // If the request contains the specified name then get the value
        // 
        if (params.containsKey(name)) {
            try {
                // Values outside the int range also fail to parse and give null.
                result = Integer.parseInt(params.get(name).firstElement().toString());
            }
            catch (NumberFormatException exc) {
            }
        }
        
        return result;
    }

    public Boolean getBoolean(String name) {
        // Absent fields give false rather than null. parseBoolean is true only for "true" in any
        // letter case, so "on" or "1" read as false.
        Boolean result = false;
        
        //
        // If the request contains the specified name then get the value
        // 
        if (params.containsKey(name)) {
            result = Boolean.parseBoolean(params.get(name).firstElement().toString());
        }
        
        return result;
    }
    
    public String[] getStringArray(String name) {
        String[] result = null;
        if (params.containsKey(name)) {
            // Returns every value. Each must be a String to be copied into String[]. An empty list
            // gives an empty array, and null is returned only when the name is missing.
            result = params.get(name).toArray(new String[0]);
        }
        return result;
    }
    
    public Date getDate(String name) {
        Date result = null;
        if (params.containsKey(name)) {
            try {
                String format = "yyyy-MM-dd";
                String dateString = params.get(name).firstElement().toString();
                // A value identical to the pattern text itself yields null without being parsed.
                if (!dateString.equals(format)) {
                    // Parsing uses the default time zone and is lenient, so out-of-range fields
                    // roll over. parse reads from the start of the text, so trailing characters
                    // after a valid date are ignored.
                    DateFormat dateFormat = new SimpleDateFormat(format);
                    result = dateFormat.parse(dateString);
                }
            }
            catch (ParseException exc) {
            }
        }
        return result;
    }
    
    public URL getUrl(String name, String protocolPrefixIfEmpty) {
        URL result = null;
        
        String urlString = getString(name);
        
        if (!StringUtils.isEmpty(urlString)
               && !urlString.toLowerCase().startsWith(protocolPrefixIfEmpty.toLowerCase())) {
            urlString = protocolPrefixIfEmpty + urlString;
        }
        
        try {
            // Malformed input ends as a null result rather than an exception.
            result = new URL(urlString);
        }
        catch (MalformedURLException e) {
            // Ignore.
        }
        
        return result;
    }
    
    //--------------------------------------------------------------------------------------------
    // Utility methods
    //--------------------------------------------------------------------------------------------
    @Override
    public String toString() {
        return params.toString();
    }
    
    public HttpServletRequest getRequest() {
        return request;
    }
    
    /**
     * Returns the internal Hashtable itself, so changes made by callers affect every later getter.
     */
    public Map<String, Vector<Object>> getParameterMap() {
        return params;
    }
}
