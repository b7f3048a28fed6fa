/*
 * Builds TableFilter objects from mock GET requests and checks what they read: paging from
 * parameters or from a Range header, sort order, per-field filters with their types and value
 * classes, and the conversion of raw strings into typed values. The params helper feeds every
 * request, and ranged adds the header on top of the same parameters.
 */
package com.torrotix.commons.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.query.QueryFilter.FilterType;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class TableFilterTest {

    /** A request with the given parameter name/value pairs; a name may repeat. */
    static MockHttpServletRequest params(String... pairs) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/rows");
        // Pairs are read two at a time, so an odd count throws at pairs[i + 1]; addParameter
        // appends, so a repeated name such as filterValue_price becomes a multi-valued parameter.
        for (int i = 0; i < pairs.length; i += 2) {
            request.addParameter(pairs[i], pairs[i + 1]);
        }
        return request;
    }

    @Test
    public void readsPagingOrderAndFiltersFromTheRequest() {
        TableFilter filter = new TableFilter(params("rowsPerPage", "20", "pageNumber", "3",
            "orderField", "name", "sortType", "desc",
            "filterFields", "price", "filterType_price", "in", "filterValue_price", "10", "filterValue_price", "30",
            "filterClass_price", "Integer", "filterFields", "name", "filterValue_name", "Al*"));
        assertEquals(20, filter.getRowsPerPage());
        // The start record is zero-based: (pageNumber 3 - 1) * 20 rows = 40.
        assertEquals(40, filter.getStartRecord());
        assertEquals("name", filter.getOrderField());
        assertTrue(filter.isDescending());
        assertEquals(FilterType.IN, filter.getFilter("price").getFilterType());
        assertEquals(Arrays.asList(10, 30), filter.getConvertedFilterValues("price"));
        // The name field declares no filterType, so it falls back to EQUALS, and with no
        // filterClass its value stays the raw string, wildcard included.
        assertEquals(FilterType.EQUALS, filter.getFilter("name").getFilterType());
        assertEquals(Arrays.asList("Al*"), filter.getConvertedFilterValues("name"));
    }

    private static TableFilter ranged(String range, String... pairs) {
        MockHttpServletRequest request = params(pairs);
        request.addHeader(TableFilter.RANGE_HEADER, range);
        return new TableFilter(request);
    }

    @Test
    public void pagesFromTheRangeHeaderUnlessPagingParametersAreGiven() {
        // items=20-29 spans 10 rows, giving rowsPerPage 10, and 20 / 10 + 1 gives page 3; likewise
        // items=5-14 gives 5 / 10 + 1 = page 1.
        TableFilter filter = ranged("items=20-29");
        assertEquals(10, filter.getRowsPerPage());
        assertEquals(3, filter.getPageNumber());
        assertEquals(3, ranged("items=20").getPageNumber());
        assertEquals(1, ranged("items=5-14").getPageNumber());
        // An end below the start is not a usable range, so the default page size is kept.
        assertEquals(TableFilter.DEFAULT_PAGE_SIZE, ranged("items=9-3").getRowsPerPage());
        // An explicit paging parameter overrides the header, so pageNumber falls back to 1 rather
        // than being derived from items=20.
        assertEquals(5, ranged("items=20-29", "rowsPerPage", "5").getRowsPerPage());
        assertEquals(1, ranged("items=20-29", "rowsPerPage", "5").getPageNumber());
        // Only lowercase desc counts as descending.
        assertFalse(new TableFilter(params("sortType", "DESC")).isDescending());
    }

    @Test
    public void skipsEmptyFiltersAndConvertsValuesByTheirDeclaredClass() {
        TableFilter filter = new TableFilter(params("filterFields", "owner", "filterType_owner", "eq",
            "filterFields", "parent", "filterType_parent", "null"));
        // owner has a type but no value, so no filter is kept for it, yet its class still reads as
        // the default String.
        assertNull(filter.getFilter("owner"));
        assertEquals("String", filter.getFilterClass("owner"));
        // A null-type filter needs no value, so it survives with an empty value list.
        assertTrue(filter.getFilter("parent").getValues().isEmpty());
        // The copy constructor carries over only the kept filters, so owner's class is gone while
        // parent's remains.
        assertNull(new TableFilter(filter).getFilterClass("owner"));
        assertEquals("String", new TableFilter(filter).getFilterClass("parent"));

        filter = new TableFilter(params("filterFields", "a", "filterClass_a", "Boolean", "filterFields", "b", "filterClass_b", "Long",
            "filterFields", "c", "filterClass_c", "UUID", "filterFields", "d", "filterClass_d", "Enum",
            "filterFields", "e", "filterClass_e", "Date", "filterFields", "f", "filterClass_f", "Money"));
        assertEquals(Boolean.TRUE, filter.resolveValue("a", "TRUE"));
        assertEquals(Boolean.FALSE, filter.resolveValue("a", "yes"));
        assertEquals(7L, filter.resolveValue("b", "7"));
        UUID id = UUID.randomUUID();
        assertEquals(id, filter.resolveValue("c", id.toString()));
        assertEquals("BOOK", filter.resolveValue("d", "BOOK"));
        // Date values are epoch milliseconds, so 86400000 is one day after the epoch.
        assertEquals(new Date(86400000L), filter.resolveValue("e", "86400000"));
        assertEquals("as is", filter.resolveValue("unlisted", "as is"));
        for (String[] bad : new String[][] {{"b", "seven"}, {"c", "not-a-uuid"}, {"f", "1"}}) {
            try {
                filter.resolveValue(bad[0], bad[1]);
                fail(bad[0] + "=" + bad[1]);
            }
            catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
