package com.sysavio.neptune.actionItems.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

/**
 * A cache spread over the members of the cluster.
 *
 * @param <T> type of the cached values
 */
public interface IDistributedCache<T> extends ICacheService<T> {

    /** The keys in the partitions that this member owns. */
    Collection<Serializable> localKeySet();

    /** The distributed map behind the cache. */
    ConcurrentMap<Serializable, T> getMap();
}
