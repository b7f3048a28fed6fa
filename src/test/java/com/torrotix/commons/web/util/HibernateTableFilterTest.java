/*
 * Tests `HibernateTableFilter` against an in-memory H2 database holding four `Item` rows in a
 * small tree: Alpha (1) has children Beta (2) and Gamma (3), and Beta has child Delta (4), whose
 * price is null. Request parameters choose the filters, sort order and page, and the tests check
 * totals and returned ids. Paths go through to-one and collection links. Each filter type is
 * checked, along with turning enum values into constants and the joined queries used for paging
 * distinct entities. All queries share one static Hibernate session, handed to the filter through
 * `WebConfiguration`.
 */
package com.torrotix.commons.web.util;

import static com.torrotix.commons.web.util.TableFilterTest.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.WebConfiguration;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class HibernateTableFilterTest {

    public enum Kind { BOOK, TOOL }

    /**
     * Links to itself both ways: `parent` is a many-to-one, and `children` is the inverse side
     * mapped by `parent`.
     */
    @Entity
    public static class Item extends AbstractEntity<Long> {
        /**
         * Ids are set by hand in the constructor; no generator is declared.
         */
        @Id
        Long id;
        String name;
        Integer price;
        /**
         * Stored as the constant's name, so filters compare text such as `BOOK`.
         */
        @Enumerated(EnumType.STRING)
        Kind kind;
        @Temporal(TemporalType.TIMESTAMP)
        Date created;
        @ManyToOne
        Item parent;
        @OneToMany(mappedBy = "parent")
        Set<Item> children = new HashSet<Item>();

        /**
         * Hibernate needs a no-argument constructor to build loaded rows.
         */
        Item() {
        }

        /**
         * `created` is parsed from a date string such as `2024-01-01`.
         */
        Item(long id, String name, Integer price, Kind kind, String created, Item parent) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.kind = kind;
            this.created = new DateParser().parseDate(created);
            this.parent = parent;
        }

        @Override
        public Long getId() {
            return id;
        }
    }

    private static SessionFactory factory;
    /**
     * One session serves every test and is closed only in `dropDatabase`.
     */
    private static Session session;

    @BeforeClass
    public static void createDatabase() {
        // `DB_CLOSE_DELAY=-1` keeps the in-memory database alive even when no connection is open,
        // and `create-drop` builds the schema from `Item` on start.
        factory = new Configuration().addAnnotatedClass(Item.class)
            .setProperty("hibernate.connection.url", "jdbc:h2:mem:tablefilter;DB_CLOSE_DELAY=-1")
            .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
            .setProperty("hibernate.hbm2ddl.auto", "create-drop")
            .buildSessionFactory();
        session = factory.openSession();
        session.beginTransaction();
        Item alpha = new Item(1, "Alpha Book", 10, Kind.BOOK, "2024-01-01", null);
        Item beta = new Item(2, "Beta Tool", 20, Kind.TOOL, "2024-02-01", alpha);
        session.save(alpha);
        session.save(beta);
        session.save(new Item(3, "Gamma Book", 30, Kind.BOOK, "2024-03-01", alpha));
        session.save(new Item(4, "Delta Tool", null, Kind.TOOL, "2024-04-01", beta));
        session.getTransaction().commit();
        // Clearing the session makes later queries load rows from the database, not reuse the
        // saved objects.
        session.clear();
        // The filter gets its Hibernate session through this lookup.
        WebConfiguration.getInstance().setSessionLookup(() -> session);
    }

    @AfterClass
    public static void dropDatabase() {
        session.close();
        factory.close();
    }

    private static List<Long> ids(QueryResult<Item> result) {
        List<Long> ids = new ArrayList<Long>();
        for (Item item : result.getResults()) {
            ids.add(item.id);
        }
        return ids;
    }

    /** Ids of the items one filter on the field selects: type, class, then values. */
    private static List<Long> select(String field, String type, String filterClass, String... values) {
        // Sorting on `id` fixes the order of results, which the list assertions rely on.
        MockHttpServletRequest request = params("filterFields", field, "filterType_" + field, type, "orderField", "id");
        // A class is only sent when the values must be converted, as `Integer`, `Long` or `Date`
        // are below.
        if (filterClass != null) {
            request.addParameter("filterClass_" + field, filterClass);
        }
        // All values go into one multi-valued parameter, e.g. both bounds of a range.
        request.addParameter("filterValue_" + field, values);
        return ids(new HibernateTableFilter<Item>(request, Item.class).getResult());
    }

    @Test
    public void pagesThroughFilteredOrderedEntities() {
        // BOOK matches Alpha (price 10) and Gamma (price 30). In descending price order that is
        // [3, 1], so page 2 of one row each is [1].
        MockHttpServletRequest request = params("filterFields", "kind", "filterValue_kind", "BOOK",
            "orderField", "price", "sortType", "desc", "rowsPerPage", "1", "pageNumber", "2");
        QueryResult<Item> result = new HibernateTableFilter<Item>(request, Item.class).getResult();
        assertEquals(2, result.getTotalRecords());
        assertEquals(Arrays.asList(1L), ids(result));
    }

    @Test
    public void orderingByAManyToOneKeepsTheRowsWithoutOne() {
        // Alpha has no parent, yet all four rows come back, so ordering through `parent` does not
        // drop rows without one. A set is compared because where the null sorts may vary.
        QueryResult<Item> result = new HibernateTableFilter<Item>(params("orderField", "parent.name"), Item.class).getResult();
        assertEquals(4, result.getTotalRecords());
        assertEquals(new HashSet<Long>(Arrays.asList(1L, 2L, 3L, 4L)), new HashSet<Long>(ids(result)));
    }

    @Test
    public void orderingThroughACollectionCountsEachEntityOnce() {
        // Alpha's children sort on both sides of Beta's: Gamma Book, Delta Tool, Beta Tool
        MockHttpServletRequest request = params("orderField", "children.name", "sortType", "desc",
            "rowsPerPage", "2", "pageNumber", "2");
        HibernateTableFilter<Item> filter = new HibernateTableFilter<Item>(request, Item.class);
        // The total of 4 counts Alpha once, though it has two children. The childless Gamma and
        // Delta fill page 2.
        QueryResult<Item> result = filter.getResultWithJoins(filter.createCriteria(), null,
            Collections.<HibernateTableFilter.AliasDef>emptyList());
        assertEquals(4, result.getTotalRecords());
        assertEquals(new HashSet<Long>(Arrays.asList(3L, 4L)), new HashSet<Long>(ids(result)));
    }

    @Test
    public void everyFilterTypeOnValuesOfTheirDeclaredClass() {
        assertEquals(Arrays.asList(2L), select("name", "eq", null, "Beta Tool"));
        assertEquals(Arrays.asList(2L, 4L), select("kind", "ne", null, "BOOK"));
        // `*` is a wildcard and the match ignores case: `A*K` is found in "Alpha Book" and,
        // through "a Book", in "Gamma Book", but not in either Tool.
        assertEquals(Arrays.asList(1L, 3L), select("name", "like", null, "A*K"));
        // With `Integer` given, the values are compared as numbers: above 10 leaves 20 and 30,
        // i.e. ids 2 and 3.
        assertEquals(Arrays.asList(2L, 3L), select("price", "gt", "Integer", "10"));
        assertEquals(Arrays.asList(2L, 3L), select("price", "ge", "Integer", "20"));
        assertEquals(Arrays.asList(1L, 2L), select("price", "lt", "Integer", "30"));
        assertEquals(Arrays.asList(1L), select("price", "le", "Integer", "10"));
        assertEquals(Arrays.asList(1L, 3L), select("price", "in", "Integer", "10", "30"));
        // Only Delta has no price.
        assertEquals(Arrays.asList(4L), select("price", "null", null));
        assertEquals(Arrays.asList(1L, 2L, 3L), select("price", "notnull", null));
        // The bounds may be given in either order: `3, 1` selects ids 1 to 3.
        assertEquals(Arrays.asList(1L, 2L, 3L), select("id", "range", "Long", "3", "1"));
        // Between "Beta" and "Gamma" come "Beta Tool" and "Delta Tool". "Gamma Book" sorts after
        // "Gamma", so it is outside the range.
        assertEquals(Arrays.asList(2L, 4L), select("name", "range", null, "Gamma", "Beta"));
        assertEquals(Arrays.asList(3L, 4L), select("created", "ge", "Date", "2024-03-01"));
        // Paths follow `parent`, and a second `parent` step reaches Delta's grandparent Alpha,
        // which is a BOOK.
        assertEquals(Arrays.asList(2L, 3L), select("parent.name", "eq", null, "Alpha Book"));
        assertEquals(Arrays.asList(4L), select("parent.parent.kind", "eq", null, "BOOK"));
        try {
            // A range over `Integer` values is rejected with `IllegalArgumentException`.
            select("price", "range", "Integer", "10", "30");
            fail("range over Integer values");
        }
        catch (IllegalArgumentException expected) {
            // only String and Long ranges
        }
    }

    @Test
    public void resolvesEnumsThroughTheMappedPropertyTypes() {
        HibernateTableFilter<Item> filter = new HibernateTableFilter<Item>(params(), Item.class);
        // The text becomes the enum constant through the mapped type of `kind`, even when the path
        // first crosses `children` and `parent`.
        assertEquals(Kind.TOOL, filter.resolveValue("kind", "TOOL"));
        assertEquals(Kind.BOOK, filter.resolveValue("children.parent.kind", "BOOK"));
        // Text that names no constant comes back unchanged as a string.
        assertEquals("BOOKS", filter.resolveValue("kind", "BOOKS"));
        // The result is wrapped in `%`, and `\*` in the input becomes `%`. Empty input gives a
        // lone `%`.
        assertEquals("%ab%c%", filter.processFilterString("ab\\*c"));
        assertEquals("%", filter.processFilterString(""));
    }

    @Test
    public void joinsForEachPageOfDistinctIds() {
        // Joining `children` gives Alpha two rows, so paging has to work on distinct ids.
        List<HibernateTableFilter.AliasDef> joins = Arrays.asList(new HibernateTableFilter.AliasDef("children", "child"));
        HibernateTableFilter<Item> filter = new HibernateTableFilter<Item>(params("orderField", "name"), Item.class);
        filter.setRowsPerPage(2);
        filter.setPageNumber(2);
        // By name the order is Alpha, Beta, Delta, Gamma, so page 2 of two rows is [4, 3]. The
        // total of 4 counts Alpha once despite its two joined rows.
        QueryResult<Item> result = filter.getResultWithJoins(filter.createCriteria(), null, joins);
        assertEquals(4, result.getTotalRecords());
        assertEquals(Arrays.asList(4L, 3L), ids(result));

        filter = new HibernateTableFilter<Item>(params("filterFields", "kind", "filterValue_kind", "TOOL"), Item.class);
        result = filter.getResultWithJoins(filter.createCriteria(), null, joins);
        assertEquals(2, result.getTotalRecords());
        assertEquals(new HashSet<Long>(Arrays.asList(2L, 4L)), new HashSet<Long>(ids(result)));

        // Page 3 of five rows is past the two matches, so the result is empty.
        filter.setPageNumber(3);
        filter.setRowsPerPage(5);
        assertTrue(filter.getResultWithJoins(filter.createCriteria(), null, joins).getResults().isEmpty());

        // the caller's criteria already has the join, and the order goes through its alias
        filter = new HibernateTableFilter<Item>(params("orderField", "child.name"), Item.class);
        // This criteria already has the `child` alias. Naming `child` in the next call marks it as
        // present, so the order on `child.name` goes through it.
        Criteria criteria = filter.createCriteria().createAlias("children", "child", Criteria.LEFT_JOIN);
        result = filter.getResultWithJoins(criteria, Arrays.asList("child"), joins);
        assertEquals(4, result.getTotalRecords());
    }
}
