package com.ericsson.neptune.componentmgr.service;

import com.ericsson.neptune.distributed.component.jaxb.ComponentType;

import java.util.List;

import javax.ejb.Local;

/**
 * Fetches the registration data of the remote components and synchronizes their modules.
 */
@Local
public interface IComponentSynchronizer {

    /** Synchronizes every registered component, then the administrator roles. */
    void synchronize();

    /**
     * Fetches and synchronizes the registration data of one component.
     *
     * @return false if no component has that name or its registration data could not be had
     */
    boolean updateRegistration(String componentName);

    /** The registration data stored for the components. */
    List<ComponentType> getComponentRegistrationData();

    /** Deletes the stored registration data of the named components. */
    void deleteComponentRegistrationData(List<String> componentNames);
}
