/*
 * Runs component synchronization on a timer. start and synchronize read the retry period from
 * settings and recreate a one-thread scheduler that calls the IComponentSynchronizer bean at once
 * and then every period, but only when Cluster.isMaster() is true on this node. The other public
 * methods delegate straight to that bean, and stop shuts the scheduler down.
 */
package com.ericsson.neptune.componentmgr.ejb;

import com.ericsson.neptune.componentmgr.service.IComponentSynchronizer;
import com.ericsson.neptune.componentmgr.service.internal.IJBossComponentSynchronizer;
import com.ericsson.neptune.distributed.component.jaxb.ComponentType;
import com.sysavio.neptune.actionItems.cache.Cluster;
import com.sysavio.neptune.configuration.settings.service.ISettingsService;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.ejb.EJB;

import org.apache.log4j.Logger;
import org.jboss.ejb3.annotation.Depends;
import org.jboss.ejb3.annotation.Service;

/**
 * The Depends list makes the container start the realm, configuration and cluster configuration
 * services before this one, so the Hazelcast setup in ClusterConfigurationService is done before
 * the first scheduled run.
 */
@Service
@Depends({ "Neptune:service=com.sysavio.neptune.realm.conf.IRealmConfigurationService",
        "Neptune:service=com.sysavio.neptune.configuration.service.IConfigurationService",
        "Neptune:service=com.sysavio.neptune.clustermgmt.service.IClusterConfigurationService" })
public class JBossComponentSynchronizer implements IJBossComponentSynchronizer {

    private static final Logger logger = Logger.getLogger(JBossComponentSynchronizer.class);

    @EJB
    private IComponentSynchronizer componentSynchronizer;

    @EJB
    private ISettingsService settingsService;

    ScheduledExecutorService scheduledExecutorService;

    static final String REMOTE_COMPONENTS_SETTING = "com.ericsson.cms.neptune.remotecomponents";

    // Seconds between runs; 180 is three minutes. A failed parse keeps the previous value, not
    // necessarily 180.
    private int retry_frequency = 180;

    @Override
    public void start() throws Exception {
        synchronize();
    }

    @Override
    public void synchronize() {
        try {
            retry_frequency = Integer.parseInt((String) settingsService.getProperties(REMOTE_COMPONENTS_SETTING).get(
                    "retry_frequency"));
        } catch (Exception ex) {
            logger.error("Unable to parse setting retry_frequency. Using default value " + retry_frequency, ex);
        }
        // The old scheduler is shut down first so a repeated call does not leave two timers
        // running. shutdown cancels its future periodic runs but lets a run already in progress
        // finish.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        scheduledExecutorService = Executors.newScheduledThreadPool(1);

        // fetch component configuration from the remote component
        scheduledExecutorService.scheduleAtFixedRate(new Runnable() {
            public void run() {
                // Every node runs the timer; this check makes only the master node do the work on
                // each tick.
                if (Cluster.isMaster()) {
                    logger.info("Component Synchronizer thread running..");
                    try {
                        componentSynchronizer.synchronize();
                    } catch (Exception ex) {
                        logger.error("Component synchronization failed", ex);
                    }
                }
            }
        }, 0, retry_frequency, TimeUnit.SECONDS);
    }

    @Override
    public List<ComponentType> getComponentRegistrationData() {
        return componentSynchronizer.getComponentRegistrationData();
    }

    @Override
    public boolean updateRegistration(String componentName) {
        return componentSynchronizer.updateRegistration(componentName);
    }

    @Override
    public void deleteComponentRegistrationData(List<String> componentNames) {
        componentSynchronizer.deleteComponentRegistrationData(componentNames);
    }

    @Override
    public void stop() {
        // shutdown does not wait for a running sync to finish.
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
    }

    public int getRetry_frequency() {
        return retry_frequency;
    }
}
