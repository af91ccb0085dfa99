/*
 * Uses CacheService as a local cache that is started and stopped around its use. Also checks that
 * ServiceRegistry finds a registered service both by its name and by an interface it implements.
 */
package com.sysavio.neptune.actionItems.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The local cache and the service registry. */
public class CacheServiceTest {

    @Test
    public void cachesWithinTheSizeOfItsBundle() {
        CacheService<String> cache = new CacheService<String>("bundled");
        cache.start();
        try {
            cache.add("key", "value");
            assertEquals("value", cache.get("key"));
            assertTrue(cache.getKeys().contains("key"));
            cache.remove("key");
            assertNull(cache.get("key"));
            // Keys 0 to 1000 add 1001 entries, yet a count of 1000 is expected, so this cache must
            // hold at most 1000 entries.
            for (int i = 0; i <= 1000; i++) {
                cache.add(i, "value");
            }
            assertEquals(1000, cache.count());
        } finally {
            cache.stop();
        }
    }

    @Test
    public void registersAndLooksUpServicesByNameAndType() {
        ServiceRegistry registry = ServiceRegistry.createRegistry();
        CacheService<String> cache = new CacheService<String>("registered", 1);
        registry.register("cache", cache);
        assertSame(cache, registry.lookup("cache"));
        assertSame(cache, registry.lookup(ICacheService.class));
        // The cache is found as ICacheService but not as IDistributedCache, so a type lookup must
        // match only interfaces the registered object has.
        assertNull(registry.lookup(IDistributedCache.class));
        registry.unregister(cache);
        assertNull(registry.lookup("cache"));
    }
}
