package com.sysavio.neptune.actionItems.cache;

/**
 * A named service that can be started and stopped, as kept by the {@link ServiceRegistry}.
 */
public interface Service {

    String getServiceName();

    void start();

    void stop();
}
