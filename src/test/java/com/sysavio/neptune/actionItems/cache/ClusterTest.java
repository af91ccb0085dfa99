/*
 * Runs the cluster of the deployed module together with a second Hazelcast member built from the
 * module's own cluster.properties, with only the port moved to 5951. The tests wait for membership
 * changes, for the membership listener's log lines and for entries to cross between the two
 * members. All waiting goes through await, which polls and then fails if the condition never
 * holds.
 */
package com.sysavio.neptune.actionItems.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ericsson.neptune.clustermgmt.HazelcastConfig;
import com.ericsson.neptune.clustermgmt.NodeMembershipListener;
import com.ericsson.neptune.clustermgmt.service.IClusterConfigurationService;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

import standin.TestServer;

/** Joining and leaving the cluster, and the caches spread over it. */
public class ClusterTest {

    /** A second member, on the port beside the deployed module's. */
    private static HazelcastInstance startMember() throws Throwable {
        // Deploying first creates the product folder and its cluster.properties before they are
        // read; it also means tests that call startMember need no deploy of their own.
        TestServer.deploy();
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(TestServer.product + "/conf/neptune/cluster.properties")) {
            properties.load(in);
        }
        properties.setProperty("hazelcast.port", "5951");
        return Hazelcast.newHazelcastInstance(HazelcastConfig.create(properties));
    }

    /**
     * Polls every 100 ms for up to 100 tries, about ten seconds, then checks once more. A
     * condition that becomes true at the very end therefore still passes.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void membersJoinAndLeaveTheCluster() throws Throwable {
        StringWriter log = new StringWriter();
        // An appender on the listener's logger copies its messages into a string, so the test can
        // wait for the words joined and left.
        Logger.getLogger(NodeMembershipListener.class).addAppender(new WriterAppender(new SimpleLayout(), log));
        HazelcastInstance cluster = TestServer.lookup("cms/ClusterConfigurationService/local",
                IClusterConfigurationService.class).getHazelcastInstance();
        HazelcastInstance other = startMember();
        try {
            await(() -> cluster.getCluster().getMembers().size() == 2 && log.toString().contains("joined"));
            // The deployed member, which was in the cluster first, is expected to still be master
            // after the second member joins.
            assertTrue(Cluster.isMaster());
        } finally {
            other.getLifecycleService().shutdown();
        }
        // After the shutdown, the member list must fall back to one and the listener must log the
        // departure.
        await(() -> cluster.getCluster().getMembers().size() == 1 && log.toString().contains("left"));
    }

    @Test
    public void distributedCacheKeepsEntriesAndRefusesNullKeys() throws Throwable {
        TestServer.deploy();
        DistributedCache<String> cache = new DistributedCache<String>("distributed", 10);
        cache.start();
        cache.add("key", "value");
        assertEquals("value", cache.get("key"));
        assertEquals(1, cache.count());
        assertEquals(Collections.singleton("key"), cache.getLocalKeysInPartition(Cluster.getPartitionId("key")));
        try {
            // A null key must throw IllegalArgumentException; reaching fail() means the cache took
            // it.
            cache.add(null, "value");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void replicatedCacheTakesInAnotherMembersChange() throws Throwable {
        // Changes must flow both ways through the map named replicated. A put by the other member
        // must show up in this cache, polled for with await, and this cache's add must be readable
        // in the other member's map.
        ReplicatedCompositeCache<String> cache = new ReplicatedCompositeCache<String>("replicated", 10);
        HazelcastInstance other = startMember();
        try {
            cache.start();
            cache.add("mine", "1");
            other.getMap("replicated").put("theirs", "2");
            await(() -> "2".equals(cache.get("theirs")));
            assertEquals("1", other.getMap("replicated").get("mine"));
        } finally {
            other.getLifecycleService().shutdown();
            cache.stop();
        }
    }
}
