/*
 * Turns table query parameters into a QueryFilter that holds paging, sort order and per-field
 * filters. Query parameters come from the JAX-RS UriInfo when one is given and otherwise from the
 * servlet request, but rows-per-page, page number and the Range header are always read from the
 * servlet request. Each filtered field's value class name is kept in filterClasses so that its raw
 * string values can later be turned into typed objects through getConvertedFilterValues and
 * resolveValue. The copy constructor carries these class names across.
 */
package com.torrotix.commons.web.util;

import com.torrotix.commons.util.query.QueryFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;

public class TableFilter extends QueryFilter {
    static Logger log = Logger.getLogger(TableFilter.class);

    public final static String RANGE_HEADER = "Range";
    public final static String ROWS_PER_PAGE_QUERY_PARAM = "rowsPerPage";
    public final static String PAGE_NUMBER_QUERY_PARAM = "pageNumber";
    public final static String ORDER_FIELD_QUERY_PARAM = "orderField";
    public final static String SORT_TYPE_QUERY_PARAM = "sortType";
    public final static String FILTER_FIELDS_QUERY_PARAM = "filterFields";
    public final static String FILTER_VALUE_PREFIX = "filterValue_";
    public final static String FILTER_TYPE_PREFIX = "filterType_";
    public final static String FILTER_CLASS_PREFIX = "filterClass_";
    
    public final static String FILTER_CLASSNAME_BOOLEAN = "Boolean";
    public final static String FILTER_CLASSNAME_LONG = "Long";
    public final static String FILTER_CLASSNAME_INTEGER = "Integer";
    public final static String FILTER_CLASSNAME_STRING = "String";
    public final static String FILTER_CLASSNAME_UUID = "UUID";
    public final static String FILTER_CLASSNAME_ENUM = "Enum";
    public final static String FILTER_CLASSNAME_DATE = "Date";
    
    /**
     * Filled by the constructors and read by resolveValue; a field absent from this map keeps its
     * values as strings.
     */
    private Map<String, String> filterClasses = new HashMap<String, String>();  // field name -> filter class map
    
    public TableFilter(HttpServletRequest request) {
        // With no UriInfo, every parameter comes from the servlet request, which therefore must
        // not be null.
        this(null, request);
    }
    
    public TableFilter(UriInfo uriInfo, HttpServletRequest request) {
        // Paging is set first and from the servlet request alone; the remaining parameters follow
        // the UriInfo-first rule of getQueryParamValue.
        getAndSetSizesFromRequest(request);
        
        // order field
        setOrderField(getQueryParamValue(ORDER_FIELD_QUERY_PARAM, uriInfo, request));
        
        // sort order
        String sortTypeString = getQueryParamValue(SORT_TYPE_QUERY_PARAM, uriInfo, request);
        // Only the exact lowercase value "desc" switches to descending; "DESC", "asc" or a missing
        // parameter leave the inherited ordering as it was.
        if (sortTypeString != null && sortTypeString.equals("desc")) {
            setDescending(true);
        }
        
        // filters
        List<String> filterFieldNames = getQueryParamValues(FILTER_FIELDS_QUERY_PARAM, uriInfo, request);
        if (filterFieldNames != null) {
            // Each value of filterFields names one field; for a field "status" the parameters read
            // are filterType_status, the repeatable filterValue_status and filterClass_status.
            for (String fieldName : filterFieldNames) {
                String filterTypeString = getQueryParamValue(FILTER_TYPE_PREFIX + fieldName, uriInfo, request);
                List<String> filterFieldValues = getQueryParamValues(FILTER_VALUE_PREFIX + fieldName, uriInfo, request);
                
                ArrayList<Object> values = new ArrayList<Object>();
                // getQueryParamValues returns an empty list rather than null, so a field with no
                // filterValue_ parameters simply yields no values.
                for (String value : filterFieldValues) {
                    values.add(value);
                }
                
                String filterClass = getQueryParamValue(FILTER_CLASS_PREFIX + fieldName, uriInfo, request);
                if (filterClass == null) {  // assume string if no class filter present
                    filterClass = FILTER_CLASSNAME_STRING;
                }
                // The class is recorded even when the filter itself is skipped below.
                filterClasses.put(fieldName, filterClass);  // keep track of our filter field classes
                
                FilterType filterType = FilterType.fromParamValue(filterTypeString);
                // Example: filterFields=name with no filterValue_name adds nothing when the type
                // needs a value, but still adds the filter when it does not.
                if (values.size() > 0 || !filterType.requiresValue()) {  // don't apply empty filters that require a value
                    addFilter(fieldName, filterType, values);
                }
            }
        }
    }

    public TableFilter(TableFilter prototype) {
        super(prototype);
        // keep track of our filter field classes
        for (Filter filter : prototype.getFilters()) {
            // Only fields that have a filter in the prototype get their class copied; a class
            // recorded for a skipped filter is left behind.
            String fieldName = filter.getFieldName();
            filterClasses.put(fieldName, prototype.getFilterClass(fieldName));
        }
    }
    
    /**
     * From a uriinfo or request, gets all of the values corresponding to a query param name.
     */
    public List<String> getQueryParamValues(String name, UriInfo uriInfo, HttpServletRequest request) {
        List<String> result = new ArrayList<String>();
        
        // The UriInfo wins whenever it is present, even if a request was passed too; the request
        // is read only as a fallback.
        if (uriInfo != null) {
            MultivaluedMap<String, String> queryParamMap = uriInfo.getQueryParameters();
            
            if (queryParamMap.get(name) != null) {
                result = queryParamMap.get(name);
            }
        } else {
            if (request != null) {
                String[] requestParams = request.getParameterValues(name);
                if (requestParams != null) {
                    // Arrays.asList gives a fixed-size list, so callers must not add to or remove
                    // from the result in this case.
                    result = Arrays.asList(requestParams);
                }
            
            } else {
                // Both sources missing is treated as a programming error rather than as an empty
                // result.
                throw new NullPointerException("Neither the URI information nor the request " +
                        "was provided when attempting to parse query parameters for table filters.");
            }
        }
        
        return result;
    }
    
    /**
     * Gets the first value of a query param name.
     */
    public String getQueryParamValue(String queryName, UriInfo uriInfo, HttpServletRequest request) {
        String result = null;
        
        if (uriInfo != null) {
            MultivaluedMap<String, String> queryParamMap = uriInfo.getQueryParameters(); 
            // getFirst returns null when the parameter is absent, matching request.getParameter on
            // the other branch.
            result = queryParamMap.getFirst(queryName); 
            
        } else if (request != null) {
            result = request.getParameter(queryName);
            
        } else {
            throw new NullPointerException("Neither the URI information nor the request " +
                    "was provided when attempting to parse query parameters for table filters.");
        }
        
        return result;
    }
    
    public List<Object> getConvertedFilterValues(String name) {
        // Works on the filter already stored for this field; each String value is converted by
        // resolveValue and any other object passes through unchanged.
        List<Object> rawValues = getFilter(name).getValues();
        List<Object> result = new ArrayList<Object>();
        
        if (rawValues != null) {
            for (Object rawValue : rawValues) {
                if (rawValue instanceof String) {
                    result.add(resolveValue(name, (String)rawValue));
                } else {
                    result.add(rawValue);
                }
            }
        }
        
        return result;
    }
    
    public Object resolveValue(String fieldName, String value) {
        // Picks a conversion from the field's recorded class name. Example: with
        // filterClass_active=Boolean, "TRUE" becomes true and "yes" becomes false. With Long,
        // "abc" throws NumberFormatException. An unrecognised class name throws
        // IllegalArgumentException, and a field with no recorded class keeps its string.
        String filterClass = filterClasses.get(fieldName);
        Object result = null;
        
        if (filterClass != null) {
            if (FILTER_CLASSNAME_BOOLEAN.equals(filterClass)) {
                result = Boolean.valueOf(value);
                
            } else if (FILTER_CLASSNAME_LONG.equals(filterClass)) {
                result = Long.valueOf(value);
                
            } else if (FILTER_CLASSNAME_INTEGER.equals(filterClass)) {
                result = Integer.valueOf(value);
                
            } else if (FILTER_CLASSNAME_STRING.equals(filterClass)) {
                result = value;
                
            } else if (FILTER_CLASSNAME_UUID.equals(filterClass)) {
                result = UUID.fromString(value);
                
            } else if (FILTER_CLASSNAME_ENUM.equals(filterClass)) {
                result = resolveEnumValue(fieldName, value);
                
            } else if (FILTER_CLASSNAME_DATE.equals(filterClass)) {
                // A new DateParser is created for each value converted.
                DateParser parser = new DateParser();
                result = parser.parseDate(value);
                
            } else {
                throw new IllegalArgumentException("Unsupported filter classname: " + filterClass);
            }
        } else {
            result = value;
        }
        
        return result;
    }
    
    /**
     * Method to overwrite for custom enum resolution. Returns just the String value.
     */
    protected Object resolveEnumValue(String fieldName, String value) {
        return value;
    }
    
    public String getFilterClass(String name) {
        return filterClasses.get(name);
    }
    
    private void getAndSetSizesFromRequest(HttpServletRequest request) {
        // rows-per-page
        String rowsPerPageString = request.getParameter(ROWS_PER_PAGE_QUERY_PARAM);
        if (rowsPerPageString != null) {
            setRowsPerPage(Integer.valueOf(rowsPerPageString));
        }

        // page number
        String pageNumberString = request.getParameter(PAGE_NUMBER_QUERY_PARAM);
        if (pageNumberString != null) {
            setPageNumber(Integer.valueOf(pageNumberString));
        }

        // The Range header is consulted only when neither paging parameter is present; if just one
        // is given, the other keeps its inherited value.
        if (rowsPerPageString == null && pageNumberString == null) {
            // check for 'Range' header
            String rangeHeader = request.getHeader(RANGE_HEADER);
            if (rangeHeader != null && !rangeHeader.isEmpty()) {
                // Everything after the first '=' is the range; without '=', indexOf returns -1 and
                // the whole header becomes the range.
                String rangeHeaderValue = rangeHeader.substring(rangeHeader.indexOf("=") + 1);
                String[] rangeParts = rangeHeaderValue.split("-");
                int start = Integer.valueOf(rangeParts[0]);
                // An open range defaults to ten rows: "items=20" or "items=20-" (split drops the
                // trailing empty part) gives start 20 and end 29.
                int end = start + 9;

                if (rangeParts.length == 2) {
                    end = Integer.valueOf(rangeParts[1]);
                }

                // These checks keep rowsPerPage at least one and stop end + 1 from overflowing; an
                // invalid range leaves paging unchanged.
                if (start >= 0 && end >= start && end < Integer.MAX_VALUE) {
                    setRowsPerPage(end - start + 1);
                    // Page numbers come out one-based when start is a multiple of the page size:
                    // "items=0-9" gives 10 rows on page 1 and "items=20-29" gives page 3. Integer
                    // division rounds down, so "items=5-14" gives 10 rows on page 1.
                    setPageNumber((end + 1) / getRowsPerPage());
                }
            }
        }
    }
}
