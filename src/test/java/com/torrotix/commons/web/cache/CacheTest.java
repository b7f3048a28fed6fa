/*
 * Tests the per-session entity cache, which keys entities by HTTP session, exact runtime class and
 * id. One test walks the shared Cache.getInstance() through put, replace, get, getAll, both forms
 * of remove and removeSessionCache. Entries are kept apart only by session, so the test ends by
 * dropping its own session's cache.
 */
package com.torrotix.commons.web.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.torrotix.persistence.hibernate.AbstractEntity;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

public class CacheTest {

    /** A mapped entity as the host application has them. */
    public static class Order extends AbstractEntity<Long> {
        /**
         * Set once at construction; getId returns it, and the cache keys on it together with the
         * class.
         */
        final Long id;

        public Order(Long id) {
            this.id = id;
        }

        @Override
        public Long getId() {
            return id;
        }
    }

    @Test
    public void keepsOneEntityPerSessionClassAndId() throws Exception {
        Cache cache = Cache.getInstance();
        MockHttpSession session = new MockHttpSession();
        Order order = new Order(7L);
        cache.put(session, order);
        try {
            // A second put with the same class and id must throw CacheException even though it is
            // a different object; replace is the way to overwrite an entry.
            cache.put(session, new Order(7L));
            throw new AssertionError("a second entity with id 7 was cached");
        }
        catch (CacheException expected) {
            // refused
        }
        Order replacement = new Order(7L);
        cache.replace(session, replacement);
        // The anonymous subclass has its own runtime class, so its id 8 does not count toward
        // Order's entries; the size check below therefore sees 1.
        cache.replace(session, new Order(8L) { });  // a subclass is cached under its own class
        // Clearing the returned collection must leave the cache untouched, which the later size of
        // 1 confirms.
        cache.getAll(session, Order.class).clear();  // a copy
        assertSame(replacement, cache.get(session, Order.class, 7L));
        assertEquals(1, cache.getAll(session, Order.class).size());
        assertTrue(cache.getAll(new MockHttpSession(), Order.class).isEmpty());

        // Removal by entity matches on class and id, not identity: this Order is a new object.
        cache.remove(session, new Order(7L));
        assertNull(cache.get(session, Order.class, 7L));
        cache.put(session, order);
        cache.remove(session, Order.class, 7L);
        assertTrue(cache.getAll(session, Order.class).isEmpty());
        cache.removeSessionCache(session);
    }
}
