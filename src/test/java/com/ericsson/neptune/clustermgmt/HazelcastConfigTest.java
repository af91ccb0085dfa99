/*
 * Checks how HazelcastConfig.create turns a Properties set into a Hazelcast Config. An XML config
 * path is read and outranks the other keys. A discovery.type of TCPIP enables TCP/IP joining with
 * the listed members and bound interfaces, and any other type falls back to multicast. Each test
 * builds its input with the properties helper and then reads back the join, port, interface and
 * group settings.
 */
package com.ericsson.neptune.clustermgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.config.Join;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Test;

/** The discovery choices of HazelcastConfig. */
public class HazelcastConfigTest {

    /**
     * Builds Properties from alternating key and value arguments, so ("a", "1", "b", "2") gives
     * a=1 and b=2. An odd count throws ArrayIndexOutOfBoundsException when it reaches the missing
     * last value.
     */
    private static Properties properties(String... pairs) {
        Properties properties = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            properties.setProperty(pairs[i], pairs[i + 1]);
        }
        return properties;
    }

    @Test
    public void anXmlConfigPathWinsOverTheOtherSettings() throws Exception {
        File xml = File.createTempFile("hazelcast", ".xml");
        Files.writeString(xml.toPath(), "<hazelcast><network><port>6123</port></network></hazelcast>");
        // The XML file asks for port 6123 while hazelcast.port asks for 7000, so getting 6123
        // shows that the file was used instead of the key.
        assertEquals(6123, HazelcastConfig.create(properties("xml.config.path", xml.getPath(), "hazelcast.port", "7000"))
                .getPort());
    }

    @Test
    public void tcpipDiscoveryWithTheDefaultPortHostInterfacesAndGroup() throws Exception {
        // The test expects "one, two;three" to split on commas and semicolons with spaces trimmed
        // into three members. With no hazelcast.port set, it expects 5950 as the default port, and
        // it expects the two semicolon-separated host.ip values to become two enabled interfaces.
        Config config = HazelcastConfig.create(properties("discovery.type", "TCPIP", "tcpip.hosts", "one, two;three",
                "host.ip", "127.0.0.1;127.0.0.2", "cluster.name", "group", "cluster.password", "secret"));
        Join join = config.getNetworkConfig().getJoin();
        assertTrue(join.getTcpIpConfig().isEnabled());
        assertFalse(join.getMulticastConfig().isEnabled());
        assertEquals(Arrays.asList("one", "two", "three"), join.getTcpIpConfig().getMembers());
        assertEquals(5950, config.getPort());
        assertTrue(config.getNetworkConfig().getInterfaces().isEnabled());
        assertEquals(2, config.getNetworkConfig().getInterfaces().getInterfaces().size());
        assertEquals("group", config.getGroupConfig().getName());
    }

    @Test
    public void anyOtherDiscoveryTypeIsMulticast() throws Exception {
        // "other" is not TCPIP, so multicast is expected with the given group address and port and
        // the explicit hazelcast.port of 6000. Without host.ip, the interfaces stay disabled.
        Config config = HazelcastConfig.create(properties("discovery.type", "other", "multicast.ip", "224.2.2.9",
                "multicast.port", "54399", "hazelcast.port", "6000"));
        Join join = config.getNetworkConfig().getJoin();
        assertTrue(join.getMulticastConfig().isEnabled());
        assertFalse(join.getTcpIpConfig().isEnabled());
        assertEquals("224.2.2.9", join.getMulticastConfig().getMulticastGroup());
        assertEquals(54399, join.getMulticastConfig().getMulticastPort());
        assertEquals(6000, config.getPort());
        assertFalse(config.getNetworkConfig().getInterfaces().isEnabled());
    }
}
