package com.sysavio.neptune.actionItems.cache;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.IMap;
import com.hazelcast.partition.MigrationEvent;
import com.hazelcast.partition.MigrationListener;

import java.io.Serializable;
import java.util.Collection;

/**
 * An implementation of a composite cache that is replicated and is useful for
 * caching small datasets
 * 
 * @param <T> type of the cached values
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ReplicatedCompositeCache<T> extends AbstractCompositeCache<T> {

	/**
	 * Constructor of the ReplicatedCompositeCache
	 * 
	 * @param name
	 *            name of the cache and underlying map
	 * @param size
	 *            number of items in cache
	 */
	public ReplicatedCompositeCache(String name, int size) {
		super(name, size);
	}

	@Override
	public T get(Serializable key) {
		// Reads only the local cache, never the distributed map.
		return cache.get(key);
	}

	@Override
	public Collection<Serializable> getKeys() {
		return cache.getKeys();
	}

	@Override
	public void start() {
		super.start();
		addMapListener();
	}

	protected void addMapListener() {
		IMap map = (IMap) getMap();
		// The true flag makes Hazelcast include values in events; entryAdded and entryUpdated copy
		// those values into the local cache.
		map.addEntryListener(new EntryListener<Serializable, T>() {
			@Override
			public void entryAdded(EntryEvent<Serializable, T> event) {
				if (external(event)) {
					cache.add(event.getKey(), event.getValue());
				}
			}

			@Override
			public void entryEvicted(EntryEvent<Serializable, T> event) {
				if (external(event))
					cache.remove(event.getKey());
			}

			@Override
			public void entryRemoved(EntryEvent<Serializable, T> event) {
				if (external(event))
					cache.remove(event.getKey());
			}

			@Override
			public void entryUpdated(EntryEvent<Serializable, T> event) {
				if (external(event))
					cache.add(event.getKey(), event.getValue());
			}
		}, true);
	}

	@Override
	protected MigrationListener getMigrationListener() {
		// Partition moves trigger no key handling for this cache.
		return new MigrationListener() {

			@Override
			public void migrationStarted(MigrationEvent migrationEvent) {
			}

			@Override
			public void migrationCompleted(MigrationEvent migrationEvent) {
			}
		};
	}

	// Events caused by this member are skipped, so only changes made by other members are mirrored
	// into the local cache.
	protected boolean external(EntryEvent<Serializable, T> event) {
		return !Cluster.localMember().equals(event.getMember());
	}
}
