/*
 * Tests `ReverseProxyCache` with responses built from fake upstream answers. It covers storing,
 * reading, replacing and expiring entries, and releasing a key after a failed read or close. It
 * also covers committing a streamed temp file only when it is strictly newer, the format of cache
 * keys, and background pruning of stale files that are not in use. The last test checks
 * `KeyedLockManager` on its own: shared and exclusive grants per key, and removal of a key's entry
 * once nothing holds it. One cache serves all tests, and each test works on its own random key.
 */
package com.torrotix.commons.web.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReverseProxyCacheTest {

    static {
        // ReverseProxyCache reads its intervals once, when the class loads: prune every 100 ms.
        System.setProperty(ReverseProxyCache.PRUNING_MILLIS_KEY, "100");
    }

    /**
     * One cache for the whole class, created in `start` and shut down in `stop`.
     */
    private static ReverseProxyCache cache;

    /** What the HTTP client hands the proxy for the upstream server's answer. */
    static class UpstreamResponse extends BasicHttpResponse implements CloseableHttpResponse {
        /**
         * `headers` holds name and value pairs in turn, so its length must be even.
         */
        UpstreamResponse(int status, String reason, String body, String... headers) {
            super(HttpVersion.HTTP_1_1, status, reason);
            for (int i = 0; i < headers.length; i += 2) {
                addHeader(headers[i], headers[i + 1]);
            }
            // The body is encoded as UTF-8, which lets the non-ASCII test body round-trip.
            setEntity(new StringEntity(body, StandardCharsets.UTF_8));
        }

        /**
         * Nothing to release: the body is an in-memory string.
         */
        @Override
        public void close() {
        }
    }

    @BeforeClass
    public static void start() {
        cache = new ReverseProxyCache();
    }

    @AfterClass
    public static void stop() {
        cache.shutdown();
    }

    private static ProxyResponse upstream(int status, String reason, String body, String... headers) throws IOException {
        // Converts the fake answer the same way the proxy converts a real one.
        return new ProxyResponseFactory().fromCloseableHttpResponse(new UpstreamResponse(status, reason, body, headers));
    }

    private static String newKey() {
        // A random UUID in the path keeps each test's entry apart from the others in the shared
        // cache.
        return cache.getCacheKey(new BasicHttpRequest("GET", "/files/" + UUID.randomUUID() + "/report.html?v=1"));
    }

    private static String body(ProxyResponse response) throws IOException {
        return IO.readText(response.getEntity());
    }

    @Test
    public void storesReadsReplacesAndExpiresResponses() throws Exception {
        String key = newKey();
        assertNull(cache.getCachedResponseForRequest(key));
        cache.storeCachedResponseForRequest(key, upstream(200, "OK", "<p>één</p>",
            "Content-Type", "text/html; charset=UTF-8", "Last-Modified", "Sun, 09 Nov 2014 19:15:55 GMT"));

        ProxyResponse cached = cache.getCachedResponseForRequest(key);
        assertEquals(200, cached.getStatusCode());
        assertEquals("OK", cached.getStatusReason());
        // The mime type comes back without its `charset` parameter, which is parsed into
        // `getCharset` instead.
        assertEquals("text/html", cached.getMimeType());
        assertEquals(StandardCharsets.UTF_8, cached.getCharset());
        // 1415560555000 ms is the `Last-Modified` value, Sun, 09 Nov 2014 19:15:55 GMT.
        assertEquals(new Date(1415560555000L), cached.getLastModified());
        // Headers keep their order: `Last-Modified` was added second, so it is at index 1.
        assertEquals("Last-Modified", cached.getHeaders().get(1).getName());
        assertEquals("<p>één</p>", body(cached));
        // Once closed, the entity can no longer be read; asking for it throws `IOException`.
        cached.close();
        try {
            cached.getEntity();
            fail("read after close");
        }
        catch (IOException expected) {
            // closed
        }

        // Storing under the same key replaces the entry.
        cache.storeCachedResponseForRequest(key, upstream(404, "Not Found", "gone"));
        ProxyResponse replaced = cache.getCachedResponseForRequest(key);
        assertEquals(404, replaced.getStatusCode());
        // The upstream answer had no `Last-Modified` and no `Content-Type`, so both come back
        // null.
        assertNull(replaced.getLastModified());
        assertNull(replaced.getMimeType());
        assertEquals("gone", body(replaced));
        replaced.close();

        cache.expireCachedResponse(key);
        assertNull(cache.getCachedResponseForRequest(key));
    }

    /**
     * The timeout turns a key left held by a failed call into a failure instead of a hang.
     */
    @Test(timeout = 10000)
    public void failedReadsAndClosesReleaseTheKey() throws Exception {
        String key = newKey();
        // The key includes a subdirectory, so the parent directory is created before the empty
        // file.
        File file = new File(cache.storageDir, key);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        try {
            // A zero-byte cache file cannot be read as a response and throws `IOException`.
            cache.getCachedResponseForRequest(key);
            fail("an empty cache file is no response");
        }
        catch (IOException expected) {
            // unreadable
        }
        // Expiring the key must still work after the failed read.
        cache.expireCachedResponse(key);

        cache.storeCachedResponseForRequest(key, upstream(200, "OK", "body"));
        ProxyResponse cached = cache.getCachedResponseForRequest(key);
        // The wrapper closes the stream, then throws, so closing the response fails after the file
        // has been released.
        cached.setEntity(new FilterInputStream(cached.getEntity()) {
            @Override
            public void close() throws IOException {
                super.close();
                throw new IOException("connection reset");
            }
        });
        try {
            // The close failure is passed on to the caller.
            cached.close();
            fail("the close failure is reported");
        }
        catch (IOException expected) {
            // reported
        }
        // The key is still usable after the failed close: it can be expired and then reads as
        // absent.
        cache.expireCachedResponse(key);
        assertNull(cache.getCachedResponseForRequest(key));
    }

    /** Streams a response to the client while writing it to a temp file, then commits that file. */
    private static String commit(String key, String lastModified, String body) throws Exception {
        // A temp file is created by the cache before the response starts streaming into it.
        File tmp = cache.createTempFile();
        FileWritingProxyResponse writing = new FileWritingProxyResponse(upstream(200, "OK", body, "Last-Modified", lastModified), tmp);
        // Reading the whole body through the writing response is what fills the temp file before
        // it is closed.
        assertEquals(body, body(writing));
        writing.close();
        // Commits the temp file under `key`. The next read shows whether it replaced the stored
        // entry.
        cache.commitToCache(key, tmp);
        ProxyResponse cached = cache.getCachedResponseForRequest(key);
        try {
            return body(cached);
        }
        finally {
            cached.close();
        }
    }

    @Test
    public void commitsOnlyAStrictlyNewerResponse() throws Exception {
        String key = newKey();
        // The first commit for a key is always stored.
        assertEquals("first", commit(key, "Mon, 10 Nov 2014 10:00:00 GMT", "first"));
        // A response with the same date does not replace the stored one, and neither does an older
        // one. Only a strictly later date does.
        assertEquals("first", commit(key, "Mon, 10 Nov 2014 10:00:00 GMT", "same date"));
        assertEquals("first", commit(key, "Sun, 09 Nov 2014 10:00:00 GMT", "older"));
        assertEquals("newer", commit(key, "Tue, 11 Nov 2014 10:00:00 GMT", "newer"));
    }

    @Test
    public void keyIsTheEncodedUriInOneOf4096Directories() {
        String key = cache.getCacheKey(new BasicHttpRequest("GET", "/a b/ü?x=1&y=2"));
        String encoded = "%2Fa%20b%2F%C3%BC%3Fx%3D1%26y%3D2";
        // The prefix is the hash masked to 12 bits as three hex digits, `0x000` to `0xFFF`, which
        // gives 4096 directories. The name is the whole URI, query included, percent-encoded as
        // UTF-8, with `/` as `%2F` and a space as `%20`.
        assertEquals(String.format("0x%03X", encoded.hashCode() & 0xfff) + File.separator + encoded, key);
    }

    @Test
    public void pruningSkipsEntriesInUseAndRemovesStaleOnes() throws Exception {
        String key = newKey();
        cache.storeCachedResponseForRequest(key, upstream(200, "OK", "stale"));
        File file = new File(cache.storageDir, key);
        ProxyResponse reading = cache.getCachedResponseForRequest(key);
        // A modification time of 0 makes the file older than any age limit, so pruning, set to run
        // every 100 ms, treats it as stale.
        assertTrue(file.setLastModified(0));
        // 500 ms covers several pruning runs while the read is still open.
        Thread.sleep(500);
        assertTrue("an entry being read is not pruned", file.isFile());
        assertEquals("stale", body(reading));
        reading.close();

        // Marks the file stale again after the reader is closed.
        assertTrue(file.setLastModified(0));
        // Polls for up to 100 × 50 ms = 5 s until pruning removes the file.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(file.exists());
    }

    @Test
    public void sharedGrantsExcludeExclusiveOnesPerKey() throws Exception {
        final KeyedLockManager locks = new KeyedLockManager();
        // Several shared grants on one key can be held at the same time.
        KeyedLockManager.LockGrant read1 = locks.lock("k", KeyedLockManager.Mode.SHARED);
        // `tryLock` returns null instead of waiting when it cannot get the grant.
        KeyedLockManager.LockGrant read2 = locks.tryLock("k", KeyedLockManager.Mode.SHARED);
        assertNotNull(read2);
        assertNull(locks.tryLock("k", KeyedLockManager.Mode.EXCLUSIVE));
        // Grants on a different key are independent of those on `k`.
        KeyedLockManager.LockGrant other = locks.tryLock("other", KeyedLockManager.Mode.EXCLUSIVE);
        assertNotNull(other);
        other.release();
        read1.release();
        read2.release();

        KeyedLockManager.LockGrant write = locks.tryLock("k", KeyedLockManager.Mode.EXCLUSIVE);
        // A second thread checks that the exclusive grant keeps out other threads.
        ExecutorService thread = Executors.newSingleThreadExecutor();
        assertNull(thread.submit(() -> locks.tryLock("k", KeyedLockManager.Mode.SHARED)).get());
        write.release();
        KeyedLockManager.LockGrant afterRelease = thread.submit(() -> locks.lock("k", KeyedLockManager.Mode.SHARED)).get();
        // Releases the grant on the thread that took it.
        thread.submit(afterRelease::release).get();
        thread.shutdown();
        // Once all grants are released, no entry is left behind for either key.
        assertTrue(locks.locks.isEmpty());
    }
}
