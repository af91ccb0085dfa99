package com.sysavio.neptune.actionItems.cache;

import java.io.Serializable;

/**
 * A distributed cache with a local copy in front of it: writes go to both, reads try the local copy
 * first.
 *
 * @param <T> type of the cached values
 */
public abstract class AbstractCompositeCache<T> extends DistributedCache<T> {

    /** The local copy. */
    protected final CacheService<T> cache;

    public AbstractCompositeCache(String name, int size) {
        super(name, size);
        cache = new CacheService<T>(name, size);
    }

    @Override
    public void start() {
        cache.start();
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        cache.stop();
    }

    @Override
    public T get(Serializable key) {
        T value = cache.get(key);
        if (value == null) {
            value = super.get(key);
            if (value != null) {
                cache.add(key, value);
            }
        }
        return value;
    }

    @Override
    public void add(Serializable key, T entity) {
        super.add(key, entity);
        cache.add(key, entity);
    }

    @Override
    public void remove(Serializable key) {
        super.remove(key);
        cache.remove(key);
    }
}
