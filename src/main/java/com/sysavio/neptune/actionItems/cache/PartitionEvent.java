/*
 * Immutable holder that pairs a partition's keys with the event behind them, a completed flag and
 * whether the source member is still alive.
 */
package com.sysavio.neptune.actionItems.cache;

import com.hazelcast.partition.MigrationEvent;

import java.io.Serializable;
import java.util.EventObject;
import java.util.Set;

/**
 * Emitted when a Hazelcast partition changed.
 */
public class PartitionEvent {

    private static final long serialVersionUID = -8317131153871441954L;

    private final Set<Serializable> keys;
    private final boolean completed;
    private final EventObject event;
    private final boolean sourceAlive;

    
    public PartitionEvent(Object source, EventObject event, Set<Serializable> keys, boolean completed) {
        // The four-argument form assumes the source member is alive.
        this(source, event, keys, completed, true);
    }

    
    public PartitionEvent(Object source, EventObject event, Set<Serializable> keys, boolean completed, boolean sourceAlive) {

        // The key set is stored as given, so any later change the caller makes to it shows through
        // getKeys.
        this.keys = keys;
        this.completed = completed;
        this.event = event;
        this.sourceAlive = sourceAlive;
    }

    public EventObject getEvent() {
        return event;
    }

    public Set<Serializable> getKeys() {
        return keys;
    }

    public boolean isCompleted() {
        return completed;
    }
    
    public boolean isSourceAlive() {
        return sourceAlive;
    }

    public int getPartitionId() {
        // This works only when the event is a MigrationEvent; any other type makes the cast throw
        // ClassCastException.
        return MigrationEvent.class.cast(event).getPartitionId();
    }
}
