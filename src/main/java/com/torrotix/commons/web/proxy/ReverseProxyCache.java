package com.torrotix.commons.web.proxy;

import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.web.util.PercentCodec;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.EncoderException;
import org.apache.http.message.BasicHttpRequest;
import org.apache.log4j.Logger;

/**
 *
 * A concurrent, file backed cache for ProxyResponses.
 *
 */
public class ReverseProxyCache {
    private static final Logger log = Logger.getLogger(ReverseProxyCache.class);

    // the duration between scheduled deletions
    public static final String DELETION_MILLIS_KEY =
        "com.torrotix.anthill3.web.proxy.ReverseProxyCache.deletionInterval";
    /**
     * Deletions run every 30,000 ms (30 seconds) unless the property overrides it.
     */
    public static final Long DELETION_MILLIS_DEFAULT = 30000L;
    private static final long DELETION_MILLIS =
        Long.getLong(DELETION_MILLIS_KEY, DELETION_MILLIS_DEFAULT);

    // the interval between pruning runs (pruning gives a minimum of this time
    // for entries to remain in cache)
    public static final String PRUNING_MILLIS_KEY =
        "com.torrotix.anthill3.web.proxy.ReverseProxyCache.pruningInterval";
    /**
     * Pruning runs every 1,800,000 ms (30 minutes) by default.
     */
    public static final Long PRUNING_MILLIS_DEFAULT = 1800000L;
    private static final long PRUNING_MILLIS =
        Long.getLong(PRUNING_MILLIS_KEY, PRUNING_MILLIS_DEFAULT);

    // the threshold used to determine if a cached response should be deleted
    public static final String TTL_MINUTES_KEY =
        "com.torrotix.anthill3.web.proxy.ReverseProxyCache.TTL";
    public static final Long TTL_MINUTES_DEFAULT = 360L;
    /**
     * The property is read in minutes and converted to milliseconds. The default of 360 minutes
     * becomes 21,600,000 ms, or six hours.
     */
    private static final long TTL_MILLIS =
        Long.getLong(TTL_MINUTES_KEY, TTL_MINUTES_DEFAULT) * 60L * 1000L;

    private static final File STORAGE_DIR =
        new File(System.getProperty("java.io.tmpdir", "/tmp"), "proxy-cache");

    private static final ProxyResponseFactory factory =
        new ProxyResponseFactory();

    /**
     * The pool is static and shared by every instance. Its daemon threads do not keep the JVM
     * alive, and shutdown cancels only this instance's tasks, not the pool.
     */
    private static final ScheduledExecutorService POOL =
        Executors.newScheduledThreadPool(5,
            new NamedThreadFactory("proxy-cache-threads", NamedThreadFactory.ThreadMode.DAEMON));

    /**
     * All instances share the same base directory under java.io.tmpdir.
     */
    final File baseDir = STORAGE_DIR;
    final File storageDir = new File(baseDir, "data");
    final File tmpDir = new File(baseDir, "tmp");
    final File deleteDir = new File(baseDir, "delete");
    final KeyedLockManager lockManager = new KeyedLockManager();
    final ScheduledFuture<?> doScheduledDeletionsTask;
    final ScheduledFuture<?> doPruningTask;

    /**
     * Initializes a ReverseProxyCache.
     */
    public ReverseProxyCache() {
        storageDir.mkdirs();
        tmpDir.mkdirs();
        deleteDir.mkdirs();

        // clean up any tmp files left around from previous runs
        for (File f : tmpDir.listFiles()) {
            try {
                // Temp files left by an earlier run are never committed, so they are moved to the
                // delete directory at startup.
                scheduleFileDeletion(f);
            }
            catch (IOException e) {
                log.error("Failed to schedule left over tmp file for deletion "
                    + f.getName(), e);
            }
        }

        doPruningTask = POOL.scheduleAtFixedRate(new Runnable() {
            public void run() {
                try {
                    doPruning();
                }
                catch (IOException e) {
                    log.error(e,e);
                }
            }
        }, 0, PRUNING_MILLIS, TimeUnit.MILLISECONDS);

        doScheduledDeletionsTask = POOL.scheduleAtFixedRate(new Runnable() {
            public void run() {
                doScheduledDeletions();
            }
        }, 0, DELETION_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the cache's background activities.
     * CAUTION: Even in a Servlet load/unload situation, if a ReverseProxyCache
     * has been constructed, not calling shutdown will prevent some resources
     * from being released.
     */
    public void shutdown() {
        // With false, a run already in progress is allowed to finish rather than being
        // interrupted.
        doPruningTask.cancel(false);
        doScheduledDeletionsTask.cancel(false);
    }

    /**
     * Gets a key to use for caching the response of the specified request.
     * @param request The request whose response is to be cached.
     * @return A key to use for caching the response of the specified request.
     *      The string is defined by this implementation to be a relative
     *      directory path followed by a file name containing the requesting
     *      URL path encoded to permit the entire file path to be accepted on
     *      a file system. The directory name begins with 0x and is followed by
     *      three hex digits (12 bits of hash code of the key). This is
     *      nominally 4096 directories.
     */
    String getCacheKey(BasicHttpRequest request) {
        // The key comes only from the request URI, so requests that differ only in headers share
        // one entry.
        String requestURI = request.getRequestLine().getUri();

        PercentCodec pCodec = new PercentCodec();
        String cacheKey;
        try {
            cacheKey = pCodec.encode(requestURI);
        }
        catch (EncoderException e) {
            throw new RuntimeException(e);
        }
        int h = cacheKey.hashCode();
        // Keeps the low 12 bits of the hash as three hex digits, giving 4096 buckets. For example,
        // a hash of 0x12345 gives the directory "0x345".
        String dir = String.format("0x%03X", h & 0xfff);
        return dir + File.separator + cacheKey;
    }

    /**
     * @param requestKey The handle for the request.
     * @return The ProxyResponse for the specified request or null if no data
     *      exists.
     * @throws IOException
     */
    public ProxyResponse getCachedResponseForRequest(String requestKey) throws IOException {
        ProxyResponse result = null;

        File cacheFile = new File(storageDir, requestKey);

        // The shared lock stays held after a hit. It travels with the returned response, and the
        // caller must release it through lockGrant. On a miss it is released here, and null is
        // returned; when the file cannot be read it is released here too.
        KeyedLockManager.LockGrant grant =
            lockManager.lock(requestKey, KeyedLockManager.Mode.SHARED);
        if (cacheFile.isFile()) {
            try {
                result = factory.fromFile(cacheFile);
            }
            finally {
                if (result == null) {
                    grant.release();
                }
            }
            result.lockGrant = grant;
            // Touching the file on read keeps recently used entries from being pruned, because
            // pruning compares lastModified against the TTL horizon.
            cacheFile.setLastModified(System.currentTimeMillis()); // touch
        }
        else { // no such file
            grant.release();
        }
        return result;
    }


    /**
     * Archives the content of the specified ProxyResponse to the specified
     * request, replacing any previously cached response.
     * @param requestKey The handle for the request.
     * @param proxyResponse The ProxyResponse to archive.
     * @throws IOException
     */
    public void storeCachedResponseForRequest(String requestKey,
        ProxyResponse proxyResponse) throws IOException {
        File cacheFile = new File(storageDir, requestKey);
        File tmpFile = createTempFile();
        try {
            // The response is serialized to a temp file before the lock is taken. This keeps the
            // exclusive lock held only for the quick rename steps, so readers are not blocked
            // during the write.
            factory.toFile(proxyResponse, tmpFile);
            KeyedLockManager.LockGrant grant =
                lockManager.lock(requestKey, KeyedLockManager.Mode.EXCLUSIVE);
            try {
                // The old entry is moved out of the way first so the rename lands on a free path.
                // If no previous entry exists, this does nothing.
                scheduleFileDeletion(cacheFile);
                cacheFile.getParentFile().mkdirs();
                tmpFile.renameTo(cacheFile);
                cacheFile.setLastModified(System.currentTimeMillis()); // touch
            }
            finally {
                grant.release();
            }
        }
        finally {
            // After a successful rename, tmpFile no longer exists, so this does nothing. If
            // writing or renaming failed, it moves the leftover temp file to the delete directory.
            scheduleFileDeletion(tmpFile);
        }
    }

    /**
     * Remove a specific response from cache.
     * @param key The key that identifies the cached response.
     * @throws IOException If there is a file error
     */
    public void expireCachedResponse(String key) throws IOException {
        File cacheFile = new File(storageDir, key);
        KeyedLockManager.LockGrant grant =
            lockManager.lock(key, KeyedLockManager.Mode.EXCLUSIVE);
        try {
            scheduleFileDeletion(cacheFile);
        }
        finally {
            grant.release();
        }
    }


    /**
     * Uses the last modified date of the cache entries (touched on each
     * access) to find and schedule for deletion the set of entries that have
     * not been accessed since a system property defined "age".
     */
    private void doPruning() throws IOException {
        long horizon = System.currentTimeMillis() - TTL_MILLIS;
        if (log.isTraceEnabled()) {
            Date dHorizon = new Date(horizon);
            DateFormat df =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            log.trace("Scheduling deletion of cache entries not accessed"
                + " since " + df.format(dHorizon)
                + " from " + storageDir.getAbsolutePath());
        }
        File[] subDirs = storageDir.listFiles();
        if (subDirs == null || subDirs.length == 0) {
            return;
        }
        for (File subDir : subDirs) {
            File[] responses = subDir.listFiles();
            if (responses == null || responses.length == 0) {
                continue;
            }
            for (File f : responses) {
                if (f.isDirectory()) {
                    continue;
                }
                // Names starting with "." are never treated as cache entries.
                if (f.getName().startsWith(".")) {
                    // skip hidden files
                    continue;
                }
                if (f.lastModified() >= horizon) {
                    continue;
                }

                //--- Old enough? Lock the key and handle with it ---//
                String key = subDir.getName() + File.separator + f.getName();
                KeyedLockManager.LockGrant grant =
                    lockManager.tryLock(key, KeyedLockManager.Mode.EXCLUSIVE);
                // tryLock returns null instead of waiting. Entries in use are skipped and
                // reconsidered on the next pruning run.
                if (grant == null) {
                    continue; // can't acquire lock
                }
                try {
                    // Recheck the age under safe conditions.
                    if (f.lastModified() < horizon) {
                        scheduleFileDeletion(f);
                    }
                }
                finally {
                    grant.release();
                }
            }
        }
    }


    /**
     * Starts a deletion attempt for the file by moving it to the deleteDir
     * directory so that another thread can actually do the deletion.
     */
    void scheduleFileDeletion(File f) throws IOException {
        UUID uuid = UUID.randomUUID();
        File deletedPath = new File(deleteDir, uuid.toString()).getAbsoluteFile();
        // A failed rename only counts as an error while the file still exists. A path that is
        // already gone, such as a cache miss or a tmp file already renamed into the cache, is
        // treated as scheduled.
        if (!f.renameTo(deletedPath)) {
            if (f.exists()) {
                throw new IOException("Unable to schedule path for deletion: " + f);
            }
        }
    }


    private void doScheduledDeletions() {
        if (log.isTraceEnabled()) {
            log.trace("Deleting files in " + deleteDir.getAbsolutePath());
        }
        File[] files = deleteDir.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
    }

    private void delete(File file) {
        // The result is ignored. A file that cannot be deleted stays in the delete directory and
        // is retried on the next scheduled run.
        file.delete();
    }


    /**
     * The implementation of the creation of the temporary file used for work
     * in progress
     * @return A new, not yet created, file in the tmp directory.
     */
    protected File createTempFile() {
        // A random UUID name keeps concurrent writers from colliding. The file itself is not
        // created here.
        UUID uuid = UUID.randomUUID();
        File tmpFile = new File(tmpDir, uuid.toString());
        return tmpFile;
    }

    /**
     * Replace the current contents of the specified cacheKey with the
     * contents of the specified tmpFile. The replacement is done if the given
     * response is, by Last Modified dates, newer than the previously cached
     * version.
     * @param cacheKey The cache key
     * @param tmpFile The temporary file
     * @throws IOException
     */
    protected void commitToCache(String cacheKey, File tmpFile) throws IOException {
        File cacheFile = new File(storageDir, cacheKey);
        boolean doCommit = true;
        KeyedLockManager.LockGrant grant =
            lockManager.lock(cacheKey,
                KeyedLockManager.Mode.EXCLUSIVE);
        try {
            // Both files are parsed only when an entry already exists. With no previous entry, the
            // commit always happens.
            if (cacheFile.exists()) {
                Date newDate = factory.fromFile(tmpFile).getLastModified();
                Date oldDate = factory.fromFile(cacheFile).getLastModified();
                // Equal dates do not commit. The new response replaces the cached one only when it
                // is strictly newer.
                doCommit = newDate.after(oldDate);
            }
            if (doCommit) {
                // The existing file is moved aside under the exclusive lock, so no reader sees a
                // half-replaced entry.
                scheduleFileDeletion(cacheFile);
                cacheFile.getParentFile().mkdirs();
                tmpFile.renameTo(cacheFile);
                cacheFile.setLastModified(System.currentTimeMillis());
            }
        }
        finally {
            grant.release();
        }
    }


}
