/*
 * Turns the JAXB registration data of one component into plain BasicModule and BasicPermission
 * objects, which ModuleSynchronizer compares with the stored modules of the realm.
 */
package com.ericsson.neptune.componentmgr.ejb;

import com.ericsson.neptune.distributed.component.jaxb.ComponentType;
import com.ericsson.neptune.distributed.component.jaxb.ModuleType;
import com.ericsson.neptune.distributed.component.jaxb.PermissionType;
import com.sysavio.neptune.authorization.entity.BasicModule;
import com.sysavio.neptune.authorization.entity.BasicPermission;
import com.sysavio.neptune.authorization.entity.IModule;
import com.sysavio.neptune.authorization.entity.IPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the modules and permissions of a component's registration data to the module synchronizer.
 */
public class ComponentTypeModuleProvider {

    private final ComponentType componentType;

    public ComponentTypeModuleProvider(ComponentType componentType) {
        // The data is kept by reference and read again on each getModules call.
        this.componentType = componentType;
    }

    /** The modules of the component, each with its permissions. */
    public List<IModule> getModules() {
        // Builds fresh objects on every call and keeps the order of modules and permissions from
        // the registration data; a component with no modules gives an empty list.
        List<IModule> modules = new ArrayList<IModule>();
        for (ModuleType moduleType : componentType.getModule()) {
            List<IPermission> permissions = new ArrayList<IPermission>();
            for (PermissionType permissionType : moduleType.getPermission()) {
                BasicPermission permission = new BasicPermission();
                permission.setName(permissionType.getName());
                permission.setDisplayName(permissionType.getDisplayName());
                // Each permission carries its enclosing module's name, so it can be matched to
                // that module once taken out of the list.
                permission.setModuleName(moduleType.getName());
                permissions.add(permission);
            }
            BasicModule module = new BasicModule();
            module.setName(moduleType.getName());
            module.setDisplayName(moduleType.getDisplayName());
            module.setPermissions(permissions);
            modules.add(module);
        }
        return modules;
    }
}
