/*
 * Wraps a named Hazelcast map as a cluster-wide cache of Serializable keys, bounded by a maximum
 * size with LRU eviction. The constructor registers the map's configuration. start then obtains
 * the map by that name and registers a partition migration listener, which stop removes. Every
 * data method uses the map obtained in start, so start must come first. Subclasses can replace the
 * listener through getMigrationListener, and can use the owner checks and getLocalKeysInPartition
 * to react to partitions moving between members.
 */
package com.sysavio.neptune.actionItems.cache;

import com.hazelcast.config.MapConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.IMap;
import com.hazelcast.partition.MigrationEvent;
import com.hazelcast.partition.MigrationListener;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;

public class DistributedCache<T> implements IDistributedCache<T>
{
    private String name;

    private IMap<Serializable, T> map;

    private MigrationListener migrationListener;

    private static final Logger logger = Logger.getLogger(DistributedCache.class);

    /**
     * Create a new distributed cache with a name
     * 
     * @param name name of the cache
     */
    public DistributedCache(String name)
    {
        // Using Integer.MAX_VALUE as the size means that, by default, no practical element limit
        // applies.
        this(name, Integer.MAX_VALUE);
    }

    /**
     * Create a new distributed cache with a name
     * 
     * @param name of the cache
     * @param size maximum number of elements in the cache
     */
    public DistributedCache(String name, int size)
    {
        this.name = name;
        MapConfig mapConfig = new MapConfig(name);
        mapConfig.getMaxSizeConfig().setSize(size);
        mapConfig.setEvictionPolicy("LRU");
        // This must happen before start calls Hazelcast.getMap, because Hazelcast applies a map
        // configuration by name when it creates the map.
        Hazelcast.getConfig().addMapConfig(mapConfig);
    }

    @Override
    public String getServiceName()
    {
        return name;
    }

    @Override
    public void start()
    {
        this.map = Hazelcast.getMap(name);
        registerMigrationListener();
    }

    @Override
    public void stop()
    {
        Hazelcast.getPartitionService().removeMigrationListener(migrationListener);
    }

    @Override
    public T get(Serializable key)
    {
        return map.get(key);
    }
    
    
    @Override
    public Collection<Serializable> getKeys()
    {
        // keySet covers entries held on all members, unlike localKeySet, which covers only the
        // keys this member owns.
        return map.keySet();
    }

    @Override
    public void add(Serializable key, T entity)
    {
        // Both the key and the value must be non-null; remove makes no such check.
        if (key == null || entity == null)
            throw new IllegalArgumentException();

        long startTime = System.currentTimeMillis();
        map.put(key, entity);
        logger.debug("Time taken to DistributedCache().add() - time:" + (System.currentTimeMillis() - startTime)); 
    }

    @Override
    public void remove(Serializable key)
    {
        long startTime = System.currentTimeMillis();
        map.remove(key);
        logger.debug("Time taken to DistributedCache().remove() - time:" + (System.currentTimeMillis() - startTime)); 
    }

    @Override
    public int count()
    {
        return map.size();
    }

    @Override
    public Collection<Serializable> localKeySet()
    {
        return map.localKeySet();
    }

    @Override
    public ConcurrentMap<Serializable, T> getMap()
    {
        return map;
    }

    protected void registerMigrationListener()
    {
        migrationListener = getMigrationListener();
        Hazelcast.getPartitionService().addMigrationListener(migrationListener);
    }

    protected MigrationListener getMigrationListener()
    {
        // The default listener's callbacks do nothing. Subclasses such as ReplicatedCompositeCache
        // override this hook to supply their own listener.
        return new CacheKeyMigrationListener(this);
    }

    protected Set<Serializable> getLocalKeysInPartition(int partitionId)
    {
        Set<Serializable> set = new HashSet<Serializable>();
        // Scans every locally owned key and keeps those whose partition id matches, so the cost
        // grows with the number of local keys. The result is an empty set when no key matches.
        for (Serializable key : localKeySet())
        {
            if (Cluster.getPartitionId(key) == partitionId)
                set.add(key);
        }

        return set;
    }

    protected class CacheKeyMigrationListener implements MigrationListener
    {
        protected final IDistributedCache<T> cache;

        public CacheKeyMigrationListener(IDistributedCache<T> cache)
        {
            this.cache = cache;
        }

        @Override
        public void migrationStarted(MigrationEvent me)
        {
        }

        @Override
        public void migrationCompleted(MigrationEvent migrationEvent)
        {
        }

        /**
         * True when this member owned the partition before the move, judged by comparing
         * Cluster.localMember() with the event's old owner.
         */
        protected boolean wasPreviousOwner(MigrationEvent me)
        {
            return (Cluster.localMember().equals(me.getOldOwner()));
        }

        protected boolean isNewOwner(MigrationEvent me)
        {
            return (Cluster.localMember().equals(me.getNewOwner()));
        }
    }
}
