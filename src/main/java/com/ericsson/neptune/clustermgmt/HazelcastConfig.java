/*
 * Builds a Hazelcast Config from a Properties map. create either loads a whole XML file named by
 * the xml.config.path key, or starts from a blank Config and lets a chain of private helpers fill
 * it in from their own keys: the listen port, the join mechanism (multicast or a TCP/IP member
 * list), the bound interfaces, the group name and password, and the initial wait. A missing key
 * leaves Hazelcast's default in place, with two exceptions: the port falls back to 5950 and the
 * join type falls back to multicast.
 */
package com.ericsson.neptune.clustermgmt;

import com.hazelcast.config.Config;
import com.hazelcast.config.FileSystemXmlConfig;
import com.hazelcast.config.TcpIpConfig;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class HazelcastConfig {
    /**
     * When this key is present every other key below is ignored, because create returns the
     * XML-backed config at once.
     */
    private static final String HAZELCAST_XML_CONFIG_PATH = "xml.config.path";

    // Following fields will be used only if the XML config path is not set.
    // Multicast discovery type
    private static final String HAZELCAST_DISCOVERY_TYPE = "discovery.type";
    private static final String HAZELCAST_MULTICAST_GROUP = "multicast.ip";
    private static final String HAZELCAST_MULTICAST_PORT = "multicast.port";

    // TCP/IP discovery type
    private static final String HAZELCAST_TCPIP_HOSTS = "tcpip.hosts";

    // General fields
    private static final String HAZELCAST_HOST_IP = "host.ip";
    private static final String HAZELCAST_PORT = "hazelcast.port";
    private static final String HAZELCAST_CLUSTER_NAME = "cluster.name";
    private static final String HAZELCAST_CLUSTER_PASSWORD = "cluster.password";
    /**
     * The value is passed through unchecked as the hazelcast.initial.wait.seconds property.
     */
    private static final String HAZELCAST_INITIAL_WAIT = "initial.wait";

    private static final Logger log = Logger.getLogger(HazelcastConfig.class);

    /**
     * Static-only factory; the private constructor blocks instantiation.
     */
    private HazelcastConfig() {
    }

    public static Config create(Properties properties) throws IOException {
        // This is set before the XML branch so Hazelcast logs through log4j whichever path builds
        // the config. It is a JVM-wide system property, so it affects every Hazelcast instance
        // created afterwards in this process.
        System.setProperty("hazelcast.logging.type", "log4j");

        String xmlPath = properties.getProperty(HAZELCAST_XML_CONFIG_PATH);
        if (xmlPath != null) {
            // FileSystemXmlConfig reads the file here, so a missing or unreadable path surfaces as
            // the IOException declared by create.
            return new FileSystemXmlConfig(xmlPath);
        }

        Config config = new Config();
        configurePort(config, properties);
        configureClusterDiscovery(config, properties);
        configureClusterHost(config, properties);
        configureClusterName(config, properties);
        configureInitialWait(config, properties);
        return config;
    }

    private static void configurePort(Config config, Properties properties) {
        String port = properties.getProperty(HAZELCAST_PORT);
        // A missing key and a blank value such as "  " are treated alike. Any other non-numeric
        // text, e.g. "59x0", reaches parseInt below and throws NumberFormatException out of
        // create.
        if (port == null || "".equals(port.trim())) {
            log.warn("Hazelcast port is not provided so system will use default port[5950], please check value for key["
                    + HAZELCAST_PORT + "] in file /opt/sysavio/cms/conf/neptune/cluster.properties");
            port = "5950";
        }
        log.debug("using hazelcast port[" + port + "]");
        config.setPort(Integer.parseInt(port.trim()));
        // With auto-increment off the node binds exactly this port and does not try the following
        // ports if it is taken.
        config.setPortAutoIncrement(false);
    }

    private static void configureInitialWait(Config config, Properties properties) throws IOException {
        String wait = properties.getProperty(HAZELCAST_INITIAL_WAIT);
        // Only presence is checked; an empty string is forwarded as is.
        if (wait != null) {
            config.setProperty("hazelcast.initial.wait.seconds", wait);
        }
    }

    private static void configureClusterName(Config config, Properties properties) throws IOException {
        String name = properties.getProperty(HAZELCAST_CLUSTER_NAME);
        // Name and password are independent: either can be set without the other, and an absent
        // one keeps Hazelcast's default group value.
        if (name != null) {
            log.debug("Cluster name " + name);
            config.getGroupConfig().setName(name);
        }
        String password = properties.getProperty(HAZELCAST_CLUSTER_PASSWORD);
        if (password != null) {
            config.getGroupConfig().setPassword(password);
        }
    }

    private static void configureClusterHost(Config config, Properties properties) throws IOException {
        // Clear Interfaces in NetworkConfig
        config.getNetworkConfig().getInterfaces().clear();
        String host = properties.getProperty(HAZELCAST_HOST_IP);
        if ((host != null) && (!host.trim().equals(""))) {
            // Parse through the string and add interfaces one by one.
            StringTokenizer stringTokenizer = new StringTokenizer(host, ",; ");

            while (stringTokenizer.hasMoreElements()) {
                config.getNetworkConfig().getInterfaces().addInterface(stringTokenizer.nextElement().toString());
            }
            log.debug("Cluster host " + host);
            // Enable Interfaces
            config.getNetworkConfig().getInterfaces().setEnabled(true);
        }

    }

    private static void configureClusterDiscovery(Config config, Properties properties) {
        String discoveryType = properties.getProperty(HAZELCAST_DISCOVERY_TYPE);
        log.info("Hazelcast discovery type: " + discoveryType);

        // The match is case-insensitive, so "TCPIP" and "tcpip" both select TCP/IP. A missing key
        // gives null, which matches neither value and falls through to multicast with a warning.
        if ("tcpip".equalsIgnoreCase(discoveryType)) {
            configureTcpIpDiscovery(config, properties);
        } else if ("multicast".equalsIgnoreCase(discoveryType)) {
            configureMulticastDiscovery(config, properties);
        } else {
            log.warn("Invalid cluster discovery type: " + discoveryType + ". Supported values are MULTICAST and TCPIP.");
            log.warn("Will use multicast discovery.");
            configureMulticastDiscovery(config, properties);
        }
    }

    private static void configureMulticastDiscovery(Config config, Properties properties) {
        log.info("Configuring multicast cluster discovery.");
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(true);

        // The two join modes are set as opposites so exactly one is enabled.
        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(false);

        String ip = properties.getProperty(HAZELCAST_MULTICAST_GROUP);
        if (ip != null) {
            // Group and port are both optional; missing ones keep Hazelcast's multicast defaults.
            // The port is trimmed and parsed, so non-numeric text throws NumberFormatException.
            config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastGroup(ip);
            log.info("Cluster multicast group: " + ip);
        }

        String port = properties.getProperty(HAZELCAST_MULTICAST_PORT);
        if (port != null) {
            config.getNetworkConfig().getJoin().getMulticastConfig().setMulticastPort(Integer.parseInt(port.trim()));
            log.info("Cluster multicast port: " + port);
        }
    }

    private static void configureTcpIpDiscovery(Config config, Properties properties) {
        log.info("Configuring TCP/IP cluster discovery.");

        // Multicast discovery is enabled by default, so we need to disable it explicitly.
        config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled(false);

        config.getNetworkConfig().getJoin().getTcpIpConfig().setEnabled(true);
        // This fetches the same TcpIpConfig just enabled, so the members added below land on the
        // active join config.
        TcpIpConfig tcpip = config.getNetworkConfig().getJoin().getTcpIpConfig();

        String hosts = properties.getProperty(HAZELCAST_TCPIP_HOSTS);
        if (hosts != null) {
            // The separators are the same as for host.ip, so "a,b;c d" adds four members. If the
            // key is absent, TCP/IP stays enabled with no members added.
            StringTokenizer tkz = new StringTokenizer(hosts, ",; ");
            while (tkz.hasMoreTokens()) {
                String host = tkz.nextToken();
                try {
                    log.info("Adding host: " + host);
                    // A member that addMember rejects is logged and skipped, so one bad entry does
                    // not stop the rest of the list.
                    tcpip.addMember(host);
                } catch (Exception ex) {
                    log.error("Could not add host: " + host, ex);
                }
            }
        }
    }

    private static InetAddress getAddress() throws IOException {
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if ((address instanceof Inet4Address) && !address.isLoopbackAddress()) {
                    return address;
                }
            }
        }
        return InetAddress.getLocalHost();
    }

}
