package com.sysavio.neptune.actionItems.cache;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.Member;

/**
 * Facts about the Hazelcast cluster that this member belongs to.
 */
public final class Cluster {

    private Cluster() {
    }

    /**
     * The master is the oldest member of the cluster, which Hazelcast lists first.
     */
    public static boolean isMaster() {
        return localMember().equals(Hazelcast.getCluster().getMembers().iterator().next());
    }

    public static int getPartitionId(Object key) {
        return Hazelcast.getPartitionService().getPartition(key).getPartitionId();
    }

    public static Member localMember() {
        return Hazelcast.getCluster().getLocalMember();
    }
}
