package com.torrotix.commons.web.util;

import com.google.common.collect.Lists;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.web.WebConfiguration;
import com.torrotix.persistence.hibernate.SessionLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

import org.hibernate.Criteria;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.CollectionType;
import org.hibernate.type.Type;

/**
 * TableFilter that uses Hibernate to do the filtering.
 * Makes it easy to filter on nested properties without down-casting
 */
public class HibernateTableFilter<T>
    extends TableFilter {
    
    /**
     * Entity class passed to createCriteria and used as the root for property type lookups in
     * lookupPropertyClass.
     */
    private Class<?> clazz;
    
    /**
     * @param request HttpServletRequest containing data to construct in filter.
     */
    public HibernateTableFilter(HttpServletRequest request, Class<?> clazz) {
        super(request);
        
        this.clazz = clazz;
    }
    
    //--------------------------------------------------------------------------
    /**
     * Use @Context UriInfo uriInfo in the REST service argument list to capture this
     */
    public HibernateTableFilter(UriInfo uriInfo, HttpServletRequest request, Class<?> clazz) {
        super(uriInfo, request);
        // A non-empty "name" query parameter always becomes a case-insensitive LIKE filter on the
        // "name" property, added alongside any filters the superclass parsed.
        String nameQueryParam = uriInfo.getQueryParameters().getFirst("name");
        if (!StringUtil.isEmpty(nameQueryParam)) {
            addFilter("name", QueryFilter.FilterType.LIKE, nameQueryParam);
        }
        
        this.clazz = clazz;
    }
    
    /**
     * Converts to a HibernateTableFilter
     */
    public HibernateTableFilter(TableFilter filter, Class<?> clazz) {
        super(filter);
        this.clazz = clazz;
    }
    
    /**
     * @return The class to use when creating criteria objects.
     * @see #createCriteria()
     */
    protected Class<?> getFilterClass() {
        return clazz;
    }
    
    /**
     * @return A new criteria object based on the filter class.
     * @see #getFilterClass()
     */
    public Criteria createCriteria() {
        SessionLookup sessionLookup = WebConfiguration.getInstance().getSessionLookup();
        
        if (sessionLookup == null) {
            // createCriteria cannot work without a SessionLookup on the global WebConfiguration,
            // so this fails fast with a clear message.
            throw new RuntimeException("WebConfiguration has not been set with a SessionLookup instance");
        }
        
        return sessionLookup
            .getSession()
            .createCriteria(getFilterClass());
    }
    
    /**
     * @see com.torrotix.commons.web.util.TableFilter#getResult()
     */
    public QueryResult<T> getResult() {
        return getResult(createCriteria());
    }
    
    /**
     * Converts wildcards to SQL syntax and surrounds the filter string in %
     */
    public String processFilterString(String filterString) {
        // Only the two-character sequence backslash-star is replaced, not a lone backslash. Every
        // star then becomes a SQL wildcard, so no literal star can be matched.
        String result = filterString.replace("\\*", "*");
        result = result.replace('*', '%');
        
        // The result is always wrapped in % signs, making LIKE a contains match. For example
        // "ab*c" becomes "%ab%c%", and an empty string becomes "%", which matches everything.
        if (!result.endsWith("%")) {
            result += "%";
        }
        
        if (!result.startsWith("%")) {
            result = "%" + result;
        }
        
        return result;
    }
    
    //--------------------------------------------------------------------------
    /**
     * @param defaultAliases  optional list of strings of the form x.y where 'x' has been done
     *                        in an outer join and 'y' functions as an alias in properties from criteria.
     * @param extraJoins multi-value associations that return results in a different order than ordered by the filter
     */
    public QueryResult<T> getResultWithJoins(Criteria criteria, List<String> defaultAliases, List<AliasDef> extraJoins) {
        QueryResult<T> result = new QueryResult<T>(this);
        
        List<String> aliases = new ArrayList<String>();
        if (defaultAliases != null) {
            aliases.addAll(defaultAliases);
        }
        
        // This is the same object as the caller's criteria, so the filters, order and projection
        // below change the caller's Criteria.
        Criteria idsCriteria = criteria;
        addFilters(aliases, idsCriteria);
        addOrder(aliases, idsCriteria);
        int start = getStartRecord();
        int size = getRowsPerPage();
        // Exclusive end index of the page. If start plus size overflows int it comes out below
        // size, and the end is then clamped to Integer.MAX_VALUE, meaning up to the end.
        int endPlusOne = start + size;
        if (endPlusOne < size) {
            endPlusOne = Integer.MAX_VALUE;
        }
        List<Object> ids;
        if (getOrderField() == null) {
            // With no order field, distinct ids are fetched and paged in memory. The min calls
            // keep subList in range when start is past the total, which gives an empty page.
            idsCriteria.setProjection(Projections.distinct(Projections.id()));
            ids = idsCriteria.list();
            result.setTotalRecords(ids.size());
            ids = ids.subList(Math.min(start, ids.size()), Math.min(ids.size(), endPlusOne));
        }
        else {
            // Ordering by id second gives rows with the same sort value a stable order. An id
            // reached through a multi-valued join can come back under several sort values, so the
            // loop below skips the ids it has already seen.
            idsCriteria.addOrder(Order.asc("id"));
            // Distinct is applied to (id, order value) pairs. An order field reached through a
            // multi-valued join can still give one id several rows, so ids are de-duplicated by
            // hand.
            idsCriteria.setProjection(Projections.distinct(Projections.projectionList()
                .add(Projections.id())
                .add(Projections.property(getOrderField()))));
            List<Object[]> results = idsCriteria.list();
            ids = new ArrayList<Object>(Math.min(size, results.size()));
            Iterator<Object[]> it = results.iterator();
            Set<Object> seenIds = new HashSet<Object>();
            int count = 0;
            int i = 0;
            while (it.hasNext()) {
                Object[] row = it.next();
                Object currentId = row[0];
                // The first row always counts as a new id. After that, only an id not seen before
                // counts. The count is the total of distinct ids, and only those whose position
                // falls in [start, endPlusOne) are kept.
                if (i == 0) {
                    if (count >= start && count < endPlusOne) {
                        ids.add(currentId);
                    }
                    ++count;
                }
                else if (!seenIds.contains(currentId)) {
                    if (count >= start && count < endPlusOne) {
                        ids.add(currentId);
                    }
                    ++count;
                }
                seenIds.add(currentId);
                ++i;
            }
            result.setTotalRecords(count);
        }
        
        // Returning early skips the main query, which would otherwise run with an empty IN list.
        if (result.getTotalRecords() == 0) {
            result.setResults(Collections.<T>emptyList());
            return result;
        }
        
        // Pages of at most 1000 ids go to the database one IN clause at a time. Results are
        // appended page by page, so the order is only kept within each page's own query.
        if (ids.size() <= 1000) {
            result.setResults(executeMainQuery(extraJoins, aliases, ids));
        }
        else {
            // the 'in' clause is limited to pages of at most 1000 ids
            List<List<Object>> idPages = Lists.partition(ids, 1000);
            List<T> resultAccum = new ArrayList<T>(ids.size());
            for (List<Object> idPage : idPages) {
                resultAccum.addAll(executeMainQuery(extraJoins, aliases, idPage));
            }
            result.setResults(resultAccum);
        }
        
        return result;
    }
    
    //--------------------------------------------------------------------------
    protected List executeMainQuery(List<AliasDef> extraJoins, List<String> aliases, List<Object> ids) {
        Criteria mainCriteria = createCriteria();
        // Joins with collections can repeat the root entity, so distinct roots are requested.
        mainCriteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // the new criteria has none of the ids query's aliases, so the extra joins and the order
        // track theirs in a fresh list
        aliases = new ArrayList<String>();
        for (AliasDef join : extraJoins) {
            makeAlias(aliases, join, mainCriteria);
        }
        addOrder(aliases, mainCriteria);
        // The main query loads full entities for only the ids chosen for this page and sorts them
        // again by the order field.
        mainCriteria.add(Restrictions.in("id", ids));
        return mainCriteria.list();
    }
    
    //--------------------------------------------------------------------------
    /**
     * for an outer join, the names are of the format path1.alias
     */
    public static class AliasDef {
        public String propertyPath;
        public String alias;
        
        public AliasDef(String propertyPath, String alias) {
            this.propertyPath = propertyPath;
            this.alias = alias;
        }
    }
    
    //--------------------------------------------------------------------------
    protected String makeAlias(List<String> aliases, String path, Criteria criteria, int joinType) {
        // Turns a dotted path into joined aliases and returns the name to use in criteria. For
        // example "a.b.c" creates alias "a" for "a" and alias "ab" for "a.b", then returns "ab.c".
        // A path without a dot is returned as it is, with no join.
        String[] segments = path.split("\\.");
        if (segments.length <= 1) {
            return path;
        }
        
        String cur = segments[0];
        // The aliases list records the aliases already created on this criteria, so a second
        // filter or order on the same path reuses the join instead of creating a duplicate alias.
        if (!aliases.contains(cur)) {
            criteria.createAlias(cur, cur, joinType);
            aliases.add(cur);
        }
        
        for (int i = 1; i < segments.length - 1; ++i) {
            String shortPath = cur + '.' + segments[i];
            String alias = cur + segments[i];
            if (!aliases.contains(alias)) {
                criteria.createAlias(shortPath, alias, joinType);
                
                aliases.add(alias);
            }
            
            cur = alias;
        }
        
        return cur + '.' + segments[segments.length - 1];
    }
    
    //--------------------------------------------------------------------------
    protected void makeAlias(List<String> aliases, AliasDef aliasDef, Criteria criteria) {
        // Skipped when the alias already exists on this criteria, since a second createAlias with
        // the same name would clash.
        if (!aliases.contains(aliasDef.alias)) {
            criteria.createAlias(aliasDef.propertyPath,
                                 aliasDef.alias,
                                 Criteria.LEFT_JOIN);
            aliases.add(aliasDef.alias);
        }
    }
    
    //--------------------------------------------------------------------------
    /**
     * Add all the filters from this TableFilter
     */
    protected void addFilters(List<String> aliases, Criteria criteria) {
        addFilters(aliases, criteria, Criteria.LEFT_JOIN);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Add all the filters from this TableFilter
     */
    protected void addFilters(List<String> aliases, Criteria criteria, int joinType) {
        List<QueryFilter.Filter> filters = getFilters();
        
        for (QueryFilter.Filter filter : filters) {
            String aliasedName = makeAlias(aliases, filter.getFieldName(), criteria, joinType);
            Criterion restriction = makeRestriction(filter, aliasedName);
            criteria.add(restriction);
        }
    }
    
    //--------------------------------------------------------------------------
    /**
     * Make an individual restriction
     */
    protected Criterion makeRestriction(QueryFilter.Filter filter, String aliasedName) {
        String filterName = filter.getFieldName();
        QueryFilter.FilterType filterType = filter.getFilterType();
        
        if (filterType == QueryFilter.FilterType.EQUALS) {
            // The comparison operators use the converted values, so the field's enum or UUID types
            // apply. Only the first value is used.
            return Restrictions.eq(aliasedName, getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.NOT_EQUALS) {
            return Restrictions.ne(aliasedName, getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.LIKE) {
            // LIKE uses the raw first value, not the converted one, and it must be a String.
            Object rawFilterString = filter.getValues().get(0);
            
            if (rawFilterString instanceof String) {
                String filterString = processFilterString((String) rawFilterString);
                
                return Restrictions.like(aliasedName, filterString).ignoreCase();
            }
            
            throw new IllegalArgumentException("A non-string value was given to a like filter.");
        }
        else if (filterType == QueryFilter.FilterType.GREATER_THAN) {
            return Restrictions.gt(aliasedName, getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.GREATER_OR_EQUAL) {
            return Restrictions.ge(aliasedName, getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.LESS_THAN) {
            return Restrictions.lt(aliasedName, getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.LESS_OR_EQUAL) {
            return Restrictions.le(aliasedName, getConvertedFilterValues(filterName).get(0));
        }
        else if (filterType == QueryFilter.FilterType.IN) {
            return Restrictions.in(aliasedName, getConvertedFilterValues(filterName));
        }
        else if (filterType == QueryFilter.FilterType.NULL) {
            return Restrictions.isNull(aliasedName);
        }
        else if (filterType == QueryFilter.FilterType.NOT_NULL) {
            return Restrictions.isNotNull(aliasedName);
        }
        else if (filterType == QueryFilter.FilterType.RANGE) {
            List<Object> values = getConvertedFilterValues(filterName);
            
            String filterClass = getFilterClass(filterName);
            
            // RANGE needs two values, which are swapped if given in reverse so that between gets
            // lo <= hi.
            if ("String".equals(filterClass)) {
                String lo = (String) values.get(0);
                String hi = (String) values.get(1);
                // make sure lo is less than hi
                if (lo.compareTo(hi) > 0) {
                    String temp = hi;
                    hi = lo;
                    lo = temp;
                }
                return Restrictions.between(aliasedName, lo, hi);
            }
            else if ("Long".equals(filterClass)) {
                Long lo = (Long) values.get(0);
                Long hi = (Long) values.get(1);
                // make sure lo is less than hi
                if (hi < lo) {
                    Long temp = hi;
                    hi = lo;
                    lo = temp;
                }
                return Restrictions.between(aliasedName, lo, hi);
            }
            // without a filter class, the values are parsed from strings as longs
            else if (filterClass == null) {
                // With no declared class, the values are expected to be decimal strings. A value
                // that is not one throws NumberFormatException.
                Long lo = Long.valueOf((String) values.get(0));
                Long hi = Long.valueOf((String) values.get(1));
                // make sure lo is less than hi
                if (hi < lo) {
                    Long temp = hi;
                    hi = lo;
                    lo = temp;
                }
                return Restrictions.between(aliasedName, lo, hi);
            }
            else {
                throw new IllegalArgumentException("Range filter not supported for data of class: " + filterClass);
            }
        }
        else {
            throw new IllegalArgumentException("Unrecognized filter type");
        }
    }
    
    //--------------------------------------------------------------------------
    /**
     * Add the order by using a default join type of left outer join
     */
    protected void addOrder(List<String> aliases, Criteria criteria) {
        addOrder(aliases, criteria, Criteria.LEFT_JOIN, false);
    }
    
    //--------------------------------------------------------------------------
    /**
     * Add the order by based on what has been set through the TableFilter.
     */
    protected void addOrder(List<String> aliases, Criteria criteria, int joinType, boolean ignoreCase) {
        if (getOrderField() != null) {
            String aliasedName = makeAlias(aliases, getOrderField(), criteria, joinType);
            Order order = null;
            
            if (isDescending()) {
                order = Order.desc(aliasedName);
            }
            else {
                order = Order.asc(aliasedName);
            }
            
            if (ignoreCase) {
                // Ignoring case only takes effect on the Order object built here, before it is
                // added.
                order.ignoreCase();
            }
            
            criteria.addOrder(order);
        }
    }
    
    //--------------------------------------------------------------------------
    /**
     * @return A QueryResult with the result of the criteria after applying the table filter to it.
     */
    public QueryResult<T> getResult(Criteria criteria) {
        QueryResult<T> result = new QueryResult<T>(this);
        
        int rowsPerPage = getRowsPerPage();
        
        List<String> aliases = new ArrayList<String>();
        // Inner joins are used for the filters, so a row without the joined entity is dropped
        // instead of matched as null. The order below joins with a left outer join, so ordering
        // drops no row that the count included.
        addFilters(aliases, criteria, Criteria.INNER_JOIN);
        criteria.setProjection(Projections.rowCount());
        
        // The row count is taken before ordering and paging, and gives the total across all pages.
        long rowCount = (Long) criteria.uniqueResult();
        result.setTotalRecords(rowCount);
        
        addOrder(aliases, criteria, Criteria.LEFT_JOIN, true);
        
        // Clearing the projection and setting the root transformer turns the same criteria from a
        // count query back into an entity query.
        criteria.setProjection(null);
        criteria.setResultTransformer(CriteriaSpecification.ROOT_ENTITY);
        
        // Paging happens only when a page size other than the default is set. At the default size
        // all rows are returned. Page numbers start at 1, so page 3 of 20 rows starts at record
        // 40.
        if (rowsPerPage != QueryFilter.DEFAULT_PAGE_SIZE) {
            criteria.setFirstResult((getPageNumber() - 1) * rowsPerPage);
            criteria.setMaxResults(rowsPerPage);
        }
        
        result.setResults(criteria.list());
        
        return result;
    }
    
    //--------------------------------------------------------------------------
    /**
     * Convert Strings to enum and UUID where applicable.
     * A string that does not resolve to an enum constant is left as it is.
     */
    @Override
    public Object resolveValue(String fieldName, String value) {
        Object result = super.resolveValue(fieldName, value);
        if (result != null && result instanceof String) {
            // The type is resolved through Hibernate metadata from the filter class, so a dotted
            // name walks through associations.
            Class<?> fieldClass = lookupPropertyClass(fieldName);
            // A string that names no constant of the enum stays a String. An invalid UUID string,
            // by contrast, throws IllegalArgumentException from UUID.fromString.
            if (fieldClass.isEnum()) {
                try {
                    result = resolveEnumValue(fieldClass, value);
                }
                catch (ClassCastException e) {
                    // ignore
                }
                catch (IllegalArgumentException e) {
                    // ignore
                }
                catch (NullPointerException e) {
                    // ignore
                }
            }
            else if (fieldClass.equals(UUID.class)) {
                result = UUID.fromString(value);
            }
        }
        return result;
    }

    //--------------------------------------------------------------------------
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected Object resolveEnumValue(Class propertyClass, String value) {
        return Enum.valueOf(propertyClass, value);
    }

    //--------------------------------------------------------------------------
    /**
     * Internal utility function to find the class of a property, possibly a nested property name
     */
    @SuppressWarnings({ "rawtypes" })
    protected Class<?> lookupPropertyClass(String propertyName) {
        // Assumes a SessionLookup is configured; unlike createCriteria, there is no null check
        // here.
        SessionFactory factory = WebConfiguration.getInstance().getSessionLookup().getSession().getSessionFactory();
        String[] propPath = propertyName.split("\\.");
        ClassMetadata prevMeta = factory.getClassMetadata(clazz);
        Type propertyType = null;
        Class<?> propertyClass = null;
        for (String pathSegment : propPath) {
            propertyType = prevMeta.getPropertyType(pathSegment);
            propertyClass = propertyType.getReturnedClass();
            if (propertyType.isAssociationType()) {
                // For a collection, the path continues through the element type, so the next
                // segment is looked up on the element entity.
                if (propertyType.isCollectionType()) {
                    // This is here to get past hibernate collection types.  e.g. Set<Aa> -> Aa
                    propertyType = factory.getCollectionMetadata(((CollectionType) propertyType).getRole())
                        .getElementType();
                    propertyClass = propertyType.getReturnedClass();
                }
                prevMeta = factory.getClassMetadata(propertyClass);
            }
        }
        return propertyClass;
    }
}
