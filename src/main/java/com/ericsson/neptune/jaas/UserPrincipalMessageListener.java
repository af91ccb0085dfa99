package com.ericsson.neptune.jaas;

import com.hazelcast.core.MessageListener;

/**
 * Flushes the authentication cache of its service for each message of the cluster topic.
 */
public class UserPrincipalMessageListener implements MessageListener<UserPrincipalMessage> {

    private final IJBossJAASService service;

    public UserPrincipalMessageListener(IJBossJAASService service) {
        this.service = service;
    }

    @Override
    public void onMessage(UserPrincipalMessage message) {
        service.flushCache();
    }
}
