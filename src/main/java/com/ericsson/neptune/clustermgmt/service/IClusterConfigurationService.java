package com.ericsson.neptune.clustermgmt.service;

import com.hazelcast.core.HazelcastInstance;

import javax.ejb.Local;

/**
 * Gives access to the Hazelcast cluster that this server has joined.
 */
@Local
public interface IClusterConfigurationService {

    HazelcastInstance getHazelcastInstance();
}
