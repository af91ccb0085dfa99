package com.ericsson.neptune.componentmgr.service.internal;

import com.ericsson.neptune.componentmgr.service.IComponentSynchronizer;

import org.jboss.ejb3.annotation.Management;

/**
 * Defines operations implemented by JBoss specific ejb component synchronizer.
 */

@Management
public interface IJBossComponentSynchronizer extends IComponentSynchronizer {

    /**
     * Starts the component synchronizer service.
     * 
     * @throws Exception
     *             failure to start the service
     */
    void start() throws Exception;

    /**
     * Stops the component synchronizer service.
     * 
     */
    void stop();
}
