package com.sysavio.neptune.authorization.service;

import com.ericsson.neptune.componentmgr.ejb.ComponentTypeModuleProvider;

import javax.ejb.Local;

/**
 * Keeps the modules and permissions of the realm in step with the registered components.
 */
@Local
public interface IInternalModuleSynchronizer {

    /** Drops the modules of components that are no longer registered. */
    void synchronize();

    /** Adds, updates and removes the modules and permissions of one component. */
    void synchronize(Long componentId, ComponentTypeModuleProvider provider);

    /** Gives every administrator role all permissions. */
    void updateAdministratorRoles();
}
