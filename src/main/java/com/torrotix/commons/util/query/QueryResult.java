package com.torrotix.commons.util.query;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of results for a QueryFilter, with the number of records on all pages.
 *
 * @param <T> the type of the records.
 */
public class QueryResult<T> {
    private long totalRecords;
    /**
     * getResults returns this empty list until setResults is called; setResults keeps the given
     * list itself, null included.
     */
    private List<T> results = new ArrayList<T>();

    public QueryResult(QueryFilter filter) {
    }

    public long getTotalRecords() {
        return totalRecords;
    }

    public void setTotalRecords(long totalRecords) {
        this.totalRecords = totalRecords;
    }

    public List<T> getResults() {
        return results;
    }

    public void setResults(List<T> results) {
        this.results = results;
    }
}
