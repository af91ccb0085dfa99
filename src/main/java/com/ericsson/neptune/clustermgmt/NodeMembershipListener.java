/*
 * Logs at info level each member that joins or leaves the Hazelcast cluster, naming that member
 * and the member set of the event's cluster.
 */
package com.ericsson.neptune.clustermgmt;

import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import org.apache.log4j.Logger;

/**
 * Reports the members that join and leave the cluster.
 */
public class NodeMembershipListener implements MembershipListener {
    private static final Logger log = Logger.getLogger(NodeMembershipListener.class);

    @Override
    public void memberAdded(MembershipEvent event) {
        // The member list is read from the event's cluster, not from the event itself.
        log.info("Member joined the cluster: " + event.getMember() + "; members: " + event.getCluster().getMembers());
    }

    @Override
    public void memberRemoved(MembershipEvent event) {
        log.info("Member left the cluster: " + event.getMember() + "; members: " + event.getCluster().getMembers());
    }
}
