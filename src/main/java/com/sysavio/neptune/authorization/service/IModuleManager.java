package com.sysavio.neptune.authorization.service;

import com.sysavio.neptune.realm.persist.Module;

import java.util.List;

import javax.ejb.Local;

/**
 * Looks up the modules of the realm.
 */
@Local
public interface IModuleManager {

    /** All modules, by display name. */
    List<Module> getModules();

    Module getModule(Long moduleId);

    /** The module of that name, or null. */
    Module getModule(String name);
}
