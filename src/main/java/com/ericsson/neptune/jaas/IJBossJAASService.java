package com.ericsson.neptune.jaas;

/**
 * Flushes the JBoss JAAS authentication cache, locally and across the cluster.
 */
public interface IJBossJAASService {

    void start() throws Exception;

    void stop();

    /** Evicts one user from the authentication cache of this member. */
    void flushCache(String username);

    /** Flushes the whole authentication cache of this member. */
    void flushCache();

    /** Has every member of the cluster flush its authentication cache. */
    void notifyFlushCache();
}
