package com.torrotix.commons.util.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Paging, ordering and per-field filters for a query. Page numbers start at 1. The default page
 * size means no paging: all rows are on page 1. There is one filter per field; filters are kept in
 * the order their fields were first added, and adding a filter for a field replaces its old one.
 */
public class QueryFilter {

    /**
     * Page size meaning "all rows".
     */
    public static final int DEFAULT_PAGE_SIZE = Integer.MAX_VALUE;

    /**
     * How a filter compares a field with its values.
     */
    public static enum FilterType {
        EQUALS("eq"),
        NOT_EQUALS("ne"),
        LIKE("like"),
        GREATER_THAN("gt"),
        GREATER_OR_EQUAL("ge"),
        LESS_THAN("lt"),
        LESS_OR_EQUAL("le"),
        IN("in"),
        NULL("null"),
        NOT_NULL("notnull"),
        RANGE("range");

        private final String paramValue;

        private FilterType(String paramValue) {
            this.paramValue = paramValue;
        }

        /**
         * The type for a request parameter value: the short name ("eq", "ne", "like", "gt", "ge",
         * "lt", "le", "in", "null", "notnull", "range") or the constant's name, in any case. No
         * value means EQUALS.
         *
         * @throws IllegalArgumentException for any other value.
         */
        public static FilterType fromParamValue(String value) {
            if (value == null || value.trim().isEmpty()) {
                return EQUALS;
            }
            String text = value.trim();
            for (FilterType type : values()) {
                // Either name matches, ignoring case: "NOT_NULL" and "notnull" both give NOT_NULL.
                if (type.paramValue.equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown filter type: " + value);
        }

        /**
         * False only for NULL and NOT_NULL, which test the field alone. RANGE needs two values.
         */
        public boolean requiresValue() {
            return this != NULL && this != NOT_NULL;
        }
    }

    /**
     * A filter on one field.
     */
    public static class Filter {
        private final String fieldName;
        private final FilterType filterType;
        private final List<Object> values;

        Filter(String fieldName, FilterType filterType, List<Object> values) {
            this.fieldName = fieldName;
            this.filterType = filterType;
            // Copied, so later changes to the caller's list do not reach the filter.
            this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
        }

        public String getFieldName() {
            return fieldName;
        }

        public FilterType getFilterType() {
            return filterType;
        }

        /**
         * The values, unmodifiable; empty for a type that needs none.
         */
        public List<Object> getValues() {
            return values;
        }
    }

    private int rowsPerPage = DEFAULT_PAGE_SIZE;
    private int pageNumber = 1;
    private String orderField;
    private boolean descending = false;
    private final Map<String, Filter> filters = new LinkedHashMap<String, Filter>();

    public QueryFilter() {
    }

    public QueryFilter(QueryFilter prototype) {
        this.rowsPerPage = prototype.rowsPerPage;
        this.pageNumber = prototype.pageNumber;
        this.orderField = prototype.orderField;
        this.descending = prototype.descending;
        // Filters are shared, not copied; their fields are final and their value lists
        // unmodifiable. The map itself is new, so adding to either query leaves the other alone.
        this.filters.putAll(prototype.filters);
    }

    /**
     * @throws IllegalArgumentException if the type requires a value and none is given.
     */
    public void addFilter(String fieldName, FilterType filterType, List<Object> values) {
        if (fieldName == null) {
            throw new NullPointerException("fieldName is null");
        }
        if (filterType == null) {
            throw new NullPointerException("filterType is null");
        }
        // A null list counts as no values.
        List<Object> list = values == null ? Collections.emptyList() : values;
        if (list.isEmpty() && filterType.requiresValue()) {
            throw new IllegalArgumentException("Filter " + filterType + " on " + fieldName + " requires a value");
        }
        // Replacing a field's filter keeps the field's original position, since LinkedHashMap
        // keeps insertion order on re-insert.
        filters.put(fieldName, new Filter(fieldName, filterType, list));
    }

    /**
     * Adds a filter with a single value; a null value adds none.
     */
    public void addFilter(String fieldName, FilterType filterType, Object value) {
        List<Object> values = new ArrayList<Object>();
        if (value != null) {
            values.add(value);
        }
        addFilter(fieldName, filterType, values);
    }

    /**
     * The filters in insertion order, as a new list.
     */
    public List<Filter> getFilters() {
        // A new list each call; changing it does not change the filters.
        return new ArrayList<Filter>(filters.values());
    }

    /**
     * @return the filter on the field, or null if it has none.
     */
    public Filter getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public int getRowsPerPage() {
        return rowsPerPage;
    }

    public void setRowsPerPage(int rowsPerPage) {
        // Zero or negative sizes are refused; use DEFAULT_PAGE_SIZE for all rows.
        if (rowsPerPage < 1) {
            throw new IllegalArgumentException("rowsPerPage must be at least 1: " + rowsPerPage);
        }
        this.rowsPerPage = rowsPerPage;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * @param pageNumber 1 for the first page.
     */
    public void setPageNumber(int pageNumber) {
        if (pageNumber < 1) {
            throw new IllegalArgumentException("pageNumber must be at least 1: " + pageNumber);
        }
        this.pageNumber = pageNumber;
    }

    /**
     * The 0-based index of the first record on the current page, e.g. 40 for page 3 of 20 rows.
     * Capped at Integer.MAX_VALUE, which a later page of the default size would pass.
     */
    public int getStartRecord() {
        // Multiplied as long: page 3 of the default size is 2 * 2147483647 = 4294967294, beyond
        // int, and is capped to 2147483647.
        long start = (long) (pageNumber - 1) * rowsPerPage;
        return (int) Math.min(start, Integer.MAX_VALUE);
    }

    public String getOrderField() {
        return orderField;
    }

    /**
     * @param orderField the field to order by, or null for no order.
     */
    public void setOrderField(String orderField) {
        this.orderField = orderField;
    }

    public boolean isDescending() {
        return descending;
    }

    public void setDescending(boolean descending) {
        this.descending = descending;
    }
}
