/*
 * Ties a Hazelcast node to this service's lifecycle. create reads cluster.properties from the
 * product directory, turns it into a Config through HazelcastConfig, starts the static default
 * Hazelcast instance and registers a NodeMembershipListener on its cluster. destroy shuts down
 * every Hazelcast instance in the JVM, and getHazelcastInstance returns the static default
 * instance.
 */
package com.ericsson.neptune.clustermgmt.ejb;

import com.ericsson.neptune.clustermgmt.HazelcastConfig;
import com.ericsson.neptune.clustermgmt.NodeMembershipListener;
import com.ericsson.neptune.clustermgmt.service.IClusterConfigurationService;
import com.hazelcast.config.Config;
import com.hazelcast.core.Cluster;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Service;

@Service(objectName = "Neptune:service=com.sysavio.neptune.clustermgmt.service.IClusterConfigurationService")
public class ClusterConfigurationService implements IClusterConfigurationService {
    private static final String INSTALL_FOLDER_PROPERTY = "com.sysavio.cms.product.dir";
    private static final String PROPERTIES_FILE = "conf/neptune/cluster.properties";

    private static final Logger log = Logger.getLogger(ClusterConfigurationService.class);

    public void create() throws Exception {
        joinCluster();
    }

    public void destroy() {
        leaveCluster();
    }

    private Properties readInitProperties() {
        InputStream is = null;
        Properties props = new Properties();
        try {
            // When the product-directory system property is unset the parent is null, and the path
            // resolves relative to the working directory.
            File f = new File(System.getProperty(INSTALL_FOLDER_PROPERTY), PROPERTIES_FILE);
            is = new FileInputStream(f);
            props.load(is);
        } catch (IOException e) {
            log.error("Can not load properties from " + PROPERTIES_FILE, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error("Can not close input stream for properties file " + PROPERTIES_FILE, e);
                }
            }
        }
        return props;
    }

    private void joinCluster() throws Exception {
        Properties props = readInitProperties();
        try {
            log.info("Initializing Hazelcast...");
            Config config = HazelcastConfig.create(props);

            // Hazelcast.init configures the static default instance. It must run before getCluster
            // so the listener is attached to the instance built from this config.
            Hazelcast.init(config);

            Cluster cluster = Hazelcast.getCluster();
            cluster.addMembershipListener(new NodeMembershipListener());
            log.info("Hazelcast has been initialized.");

        } catch (Exception e) {
            log.error("Can not join cluster", e);
            // The exception is rethrown so the failure reaches create's caller instead of leaving
            // the node silently outside the cluster.
            throw e;
        }
    }

    private void leaveCluster() {
        log.info("Leaving Hazelcast cluster");
        // shutdownAll stops every Hazelcast instance in this JVM, not only the default one started
        // by create.
        Hazelcast.shutdownAll();
        log.info("Left Hazelcast cluster");
    }

    @Override
    public HazelcastInstance getHazelcastInstance() {
        return Hazelcast.getDefaultInstance();
    }
}
