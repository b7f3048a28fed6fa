/*
 * Hands out fair read/write locks per string key from one shared map; SHARED maps to the read lock
 * and EXCLUSIVE to the write lock. Each lock or tryLock call raises the key entry's reference
 * count under the map's monitor. Each grant release, or a failed tryLock, lowers the count and
 * removes the entry at zero, so the map holds only keys with held or pending grants. Since release
 * unlocks the lock, each grant is to be released once, by the thread that holds it.
 */
package com.torrotix.commons.web.proxy;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.Validate;

/**
 * Provides a lock that uses reentrant read write locks, 
 * by arbitrary string keys.
 */
public class KeyedLockManager {
    public static interface LockGrant {
        public void release();
    }
    
    public static enum Mode {
        SHARED,
        EXCLUSIVE;
    }
    
    /**
     * Guarded by its own monitor; every read and change of the map and of entry counts happens
     * inside synchronized(locks).
     */
    final Map<String, CountingReentrantReadWriteLock> locks =
        new HashMap<String, CountingReentrantReadWriteLock>();

    /**
     * Does not block if the lock cannot be acquired.
     * 
     * @return The acquired lock grant, or null if it cannot be acquired.
     */
    public LockGrant tryLock(String key, Mode mode) {
        // The count is raised before trying the lock, so a concurrent release cannot remove the
        // entry meanwhile and hand a later caller a different lock for the same key.
        CountingReentrantReadWriteLock rwLock = getLockForKey(key);
        Lock l = getLockForMode(rwLock, mode);
        LockGrant grant;
        if (l.tryLock()) {
            grant = new LockGrant0(key, rwLock, l);
        }
        else {
            grant = null;
            // no grant will release this reference, so drop it here
            synchronized (locks) {
                if (rwLock.decrementCount()) {
                    locks.remove(key);
                }
            }
        }
        return grant;
    }
    
    /**
     * Blocks until the lock can be acquired then returns the lock grant.
     */
    public LockGrant lock(String key, Mode mode) {
        CountingReentrantReadWriteLock rwLock = getLockForKey(key);
        Lock l = getLockForMode(rwLock, mode);
        // Blocks outside the map's monitor, so waiting on one key does not stall callers of other
        // keys.
        l.lock();
        LockGrant grant = new LockGrant0(key, rwLock, l);
        return grant;
    }

    private CountingReentrantReadWriteLock getLockForKey(String key) {
        CountingReentrantReadWriteLock rwLock;
        synchronized (locks) {
            rwLock = locks.get(key);
            if (rwLock == null) {
                // fair
                rwLock = new CountingReentrantReadWriteLock();
                locks.put(key, rwLock);
            }
            rwLock.incrementCount();
        }
        return rwLock;
    }

    private Lock getLockForMode(CountingReentrantReadWriteLock rwLock, Mode mode) {
        Lock l;
        if (Mode.SHARED == mode) {
            l = rwLock.readLock();
        }
        else if (Mode.EXCLUSIVE == mode) {
            l = rwLock.writeLock();
        }
        else {
            throw new IllegalArgumentException("Unknown mode " + mode);
        }
        return l;
    }
    
    private class CountingReentrantReadWriteLock extends ReentrantReadWriteLock {
        private static final long serialVersionUID = 1L;
        /**
         * Number of grants outstanding plus callers still acquiring the lock.
         */
        int count = 0;
        
        public CountingReentrantReadWriteLock() {
            super(true);
        }
        
        /**
         * @pre KeyedLockManager.this.locks lock acquired.
         */
        public void incrementCount() {
            assert Thread.holdsLock(locks);
            ++count;
        }
        
        /**
         * @pre KeyedLockManager.this.locks lock acquired.
         */
        public boolean decrementCount() {
            assert Thread.holdsLock(locks);
            // For example, two grants give a count of 2; the first release leaves 1 and keeps the
            // entry, and the second reaches 0 and removes it.
            return --count == 0;
        }
    }
    
    private class LockGrant0 implements LockGrant {
        final String key;
        final CountingReentrantReadWriteLock counter;
        final Lock l;
        
        public LockGrant0(String key, CountingReentrantReadWriteLock counter, Lock l) {
            this.key = Validate.notNull(key);
            this.counter = Validate.notNull(counter);
            this.l = Validate.notNull(l);
        }

        @Override
        public void release() {
            // Unlocked before the count is lowered, so the entry is never removed while this grant
            // still holds its lock.
            l.unlock();
            synchronized (locks) {
                if (counter.decrementCount()) {
                    locks.remove(key);
                }
            }
        }

        @Override
        public String toString() {
            return getClass().getName() + "{" + key + ":" + counter + "}";
        }
    }
}
