package com.sysavio.neptune.actionItems.cache;

import java.io.Serializable;
import java.util.Collection;

/**
 * A cache of values by key.
 *
 * @param <T> type of the cached values
 */
public interface ICacheService<T> extends Service {

    void add(Serializable key, T entity);

    T get(Serializable key);

    void remove(Serializable key);

    Collection<Serializable> getKeys();

    int count();
}
