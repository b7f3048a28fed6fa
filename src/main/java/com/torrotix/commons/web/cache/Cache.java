package com.torrotix.commons.web.cache;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Process-wide singleton holding entity caches keyed by session, then by the entity's runtime
 * class, then by id. Entries stay until removeSessionCache is called for that session, so sessions
 * never passed to it keep their entities reachable.
 */
public class Cache {
    private static Cache instance = new Cache();

    public static Cache getInstance() {
        return instance;
    }


    /**
     * Each Hashtable level is synchronized on its own, and getClassCache is synchronized as a
     * whole, so two threads on the same session share the maps it creates. The check-then-put in
     * put still spans calls.
     */
    private Hashtable<HttpSession, Hashtable<Class<? extends AbstractEntity<?>>, Hashtable<Serializable, AbstractEntity<?>>>> cache;

    private Cache() {
        cache = new Hashtable<HttpSession, Hashtable<Class<? extends AbstractEntity<?>>, Hashtable<Serializable, AbstractEntity<?>>>>();
    }
    /**
     * Lazily creates the session map and the per-class map, so read methods such as get and getAll
     * also allocate empty entries for sessions or classes never written.
     */
    private synchronized Hashtable<Serializable, AbstractEntity<?>> getClassCache(HttpSession session,
            Class<? extends AbstractEntity<?>> objectClass) {
        Hashtable<Class<? extends AbstractEntity<?>>, Hashtable<Serializable, AbstractEntity<?>>> sessionCache =
            cache.get(session);
        if (sessionCache == null) {
            sessionCache = new Hashtable<Class<? extends AbstractEntity<?>>,
                        Hashtable<Serializable, AbstractEntity<?>>>();
            cache.put(session, sessionCache);
        }

        Hashtable<Serializable, AbstractEntity<?>> classCache = sessionCache.get(objectClass);
        if (classCache == null) {
            classCache = new Hashtable<Serializable, AbstractEntity<?>>();
            sessionCache.put(objectClass, classCache);

        }

        return classCache;
    }
    /**
     * Puts an abstract entity in the cache with the given session and object id
     *
     * @param session The session to put the object in the cache for
     * @param object The object to be put in the cache
     * @throws CacheException If the object already exists in the cache a CacheException is thrown
     */
    public void put(HttpSession session, AbstractEntity<?> object) throws CacheException {
        // Keyed by the runtime class, so a subclass or proxy class is stored apart from its
        // declared type; get must be called with that same class to find it.
        Class<? extends AbstractEntity<?>> objectClass =
            (Class<? extends AbstractEntity<?>>) object.getClass();

        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);

        // Hashtable rejects null keys and values, so an entity whose id is still null makes
        // containsKey throw NullPointerException.
        Serializable objectId = object.getId();
        if (classCache.containsKey(objectId)) {
            throw new CacheException("Object of class " + objectClass.getCanonicalName() + " with id " + objectId +
                    " is already cached in session " + session.getId());
        }

        classCache.put(objectId, object);
    }
    /**
     * Replaces an object in the cache for the given session. If the object with the given id in the cache already
     * it will be replaced. If it does not exist it will be added.
     *
     * @param session The session to put the object in the cache for
     * @param object The object to be put in the cache
     */
    public void replace(HttpSession session, AbstractEntity<?> object) {
        Class<? extends AbstractEntity<?>> objectClass =
            (Class<? extends AbstractEntity<?>>) object.getClass();

        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);

        Serializable objectId = object.getId();
        // The remove call only drops the entry that put overwrites straight after; the result is
        // the same as a plain put.
        if (classCache.containsKey(objectId)) {
            remove(session, object);
        }

        classCache.put(objectId, object);
    }
    /**
     * Returns an Abstract entity of the given type and id for the given session. If the object is not in the cache
     * null is returned
     *
     * @param session The session to retrieve the object from
     * @param objectClass The type of class to retrieve from the cache
     * @param id The id of the object to retrieve from the cache
     * @return The object in the cache. Or null if the object does not exist in the cache
     */
    public AbstractEntity<?> get(HttpSession session,
            Class<? extends AbstractEntity<?>> objectClass, Serializable id) {
        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);

        return classCache.get(id);
    }
    /**
     * Returns all abstract entities of the given type in the cache for the given session
     *
     * @param session The session to retrieve all objects of the given type for
     * @param objectClass The class to retrieve all objects of
     * @return A list of objects in the cache of the given type. If no objects of the given type are in the cache for
     * the given session an empty list is returned
     */
    public List<AbstractEntity<?>> getAll(HttpSession session,
            Class<? extends AbstractEntity<?>> objectClass) {
        List<AbstractEntity<?>> result = new ArrayList<AbstractEntity<?>>();

        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);

        // Copies the values into a new list, so later cache changes do not show through the
        // returned list.
        result.addAll(classCache.values());

        return result;
    }
    /**
     * Removes the object of the given type and id in the cache for the given session
     *
     * @param session The session to remove the object from the cache for
     * @param objectClass The class of the object to remove from the cache
     * @param id The id of the object to remove from the cache
     */
    public void remove(HttpSession session, Class<? extends AbstractEntity<?>> objectClass, Serializable id) {
        Hashtable<Serializable, AbstractEntity<?>> classCache = getClassCache(session, objectClass);

        classCache.remove(id);
    }
    /**
     * Removes the given abstract entity from the cache for the given session
     *
     * @param session The session to remove the object from the cache for
     * @param object The object to be removed
     */
    public void remove(HttpSession session, AbstractEntity<?> object) {
        Class<? extends AbstractEntity<?>> objectClass =
            (Class<? extends AbstractEntity<?>>) object.getClass();
        Serializable id = object.getId();

        remove(session, objectClass, id);
    }
    /**
     * Removes all session caches for the given session
     *
     * @param session The session to remove the cache for
     */
    public void removeSessionCache(HttpSession session) {
        // Drops every class map for the session at once; a later call with the same session starts
        // from empty maps.
        cache.remove(session);
    }

    /**
     * Returns a string representation of this object.
     *
     * @return A string representation of this object
     */
    @Override
    public String toString() {
        return cache.toString();
    }

}
